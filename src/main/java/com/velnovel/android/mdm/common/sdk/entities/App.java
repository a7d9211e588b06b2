package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * App entity
 */
public class App implements Parcelable, Serializable {
    /**
     * Name for the app
     */
    private String name;

    /**
     * Uid for the app
     */
    private int uid;

    /**
     * Package name
     */
    private String packageName;

    /**
     * Default empty contructor
     */
    public App() {

    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public App(Parcel in) {
        // Reads name, uid and packageName in the same order writeToParcel writes them.
        name = in.readString();
        uid = in.readInt();
        packageName = in.readString();
    }

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator() {
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        public App[] newArray(int size) {
            return new App[size];
        }
    };

    /**
     * Retrieve the app name
     *
     * @return app name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Set the app name
     *
     * @param newName name to set
     */
    public final void setName(String newName) {
        this.name = newName;
    }

    /**
     * Sets the app uid
     *
     * @param uid to set
     */
    public final void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Retrieve the package name
     *
     * @return package name
     */
    public final String getPackageName() {
        return this.packageName;
    }

    /**
     * Set the package name
     *
     * @param newName name to set
     */
    public final void setPackageName(String newName) {
        this.packageName = newName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any new field must be added here and in App(Parcel) at the same position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(uid);
        parcel.writeString(packageName);
    }
}
