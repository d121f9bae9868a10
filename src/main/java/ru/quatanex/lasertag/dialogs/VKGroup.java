/*
 * Holds a VK group's id, name and photo address, built from one JSON item and passed between
 * Android components as a Parcelable.
 */
package ru.quatanex.lasertag.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VKGroup implements Parcelable {
    public static final Creator<VKGroup> CREATOR = new Creator<VKGroup>() {
        @Override
        public VKGroup createFromParcel(Parcel in) {
            return new VKGroup(in);
        }

        @Override
        public VKGroup[] newArray(int size) {
            return new VKGroup[size];
        }
    };

    int id;
    String name;
    String photo;

    public VKGroup(int id, String name, String photo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
    }

    /**
     * Fields are read in the order writeToParcel writes them (int, name, photo), and both must
     * change together.
     */
    protected VKGroup(Parcel in) {
        id = in.readInt();
        name = in.readString();
        photo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(photo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static VKGroup parse(JSONObject json) {
        // Missing keys fall back to 0 or an empty string, and the picture address comes from the
        // photo_200 field.
        return new VKGroup(json.optInt("id", 0), json.optString("name", ""), json.optString("photo_200", ""));
    }
}
