/*
 * Holds a list of action types with status and source strings, and carries source and items across
 * a Parcel. The Parcel constructor reads the fields in the order writeToParcel writes them. status
 * is never written, so it comes back null after unparceling.
 */
package com.talmeza.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RwActionList implements Parcelable {
    public String status;
    public String source;
    public List<RwActionType> items;


    public RwActionList() {
        items = new ArrayList<RwActionType>();
    }


    /**
     * The order here, source then items, must match the reads in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source);
        out.writeList(items);
    }

    public static final Parcelable.Creator<RwActionList> CREATOR = new Parcelable.Creator<RwActionList>() {
        public RwActionList createFromParcel(Parcel in) {
            return new RwActionList(in);
        }
        public RwActionList[] newArray(int size) {
            return new RwActionList[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    public RwActionList(Parcel in) {
        source = in.readString();
        // Starts from an empty list that readList fills in place.
        items = new ArrayList();
        in.readList(items, null);
    }


    public int describeContents() {
        return 0;
    }
}
