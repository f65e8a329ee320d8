/*
 * Friend entry with an id, photo URL, name, email, status code and inviter id that can be passed
 * between Android components as a Parcelable.
 */
package projects.fahad.com.bingo.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Friend implements Parcelable {

    public int userId;
    public String photoUrl;
    public String name;
    public int status;
    public int inviterId;
    public String email;

    public Friend(int userId, String photoUrl, String name, int status, int inviterId, String email) {
        this.photoUrl = photoUrl;
        this.name = name;
        this.status = status;
        this.userId = userId;
        this.inviterId = inviterId;
        this.email = email;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so changing one order without the
     * other mixes up the values.
     */
    protected Friend(Parcel in) {
        userId = in.readInt();
        photoUrl = in.readString();
        name = in.readString();
        status = in.readInt();
        inviterId = in.readInt();
        email = in.readString();
    }

    @Override
    public final int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeString(photoUrl);
        parcel.writeString(name);
        parcel.writeInt(status);
        parcel.writeInt(inviterId);
        parcel.writeString(email);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild Friend objects and arrays from a
     * Parcel.
     */
    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
