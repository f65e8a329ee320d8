/*
 * Holds a friend's id, name, email and image URL, and can be written to a Parcel so it passes
 * through Intents and Bundles. writeToParcel and the private Parcel constructor must use the same
 * field order: id, then name, email and imageUrl. Android rebuilds instances through CREATOR.
 */
package projects.fahad.com.bingo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's friends, as listed and picked for a new game.
 */
public final class Friend2 implements Parcelable {

    public int id;
    public String name;
    public String email;
    public String imageUrl;

    public Friend2(int id, String name, String email, String imageUrl) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
    }

    private Friend2(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public final int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(imageUrl);
    }

    public static final Creator<Friend2> CREATOR = new Creator<Friend2>() {
        @Override
        public Friend2 createFromParcel(Parcel in) {
            return new Friend2(in);
        }

        @Override
        public Friend2[] newArray(int size) {
            return new Friend2[size];
        }
    };
}
