/*
 * Holds a game player's id, name and photo, and can be written to a Parcel for broadcasts.
 * writeToParcel and the private Parcel constructor must agree on the order: id, then name, then
 * photo. Android uses CREATOR to rebuild single instances and arrays.
 */
package projects.fahad.com.bingo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player of a listed game; it travels in the "gamePlayers" broadcasts.
 */
public final class GamePlayer implements Parcelable {

    public int id;
    public String name;
    public String photo;

    public GamePlayer(int id, String name, String photo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
    }

    private GamePlayer(Parcel in) {
        this(in.readInt(), in.readString(), in.readString());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(photo);
    }

    public static final Creator<GamePlayer> CREATOR = new Creator<GamePlayer>() {
        @Override
        public GamePlayer createFromParcel(Parcel in) {
            return new GamePlayer(in);
        }

        @Override
        public GamePlayer[] newArray(int size) {
            return new GamePlayer[size];
        }
    };
}
