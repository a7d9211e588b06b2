package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * App Version entity
 */
public class AppVersion implements Parcelable, Serializable {
    /**
     * App
     */
    private App app;

    /**
     * Version Code
     */
    private int versionCode;

    /**
     * Version Name
     */
    private String versionName;

    /**
     * Notes for the version
     */
    private String notes;

    /**
     * Default empty contructor
     */
    public AppVersion() {

    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public AppVersion(Parcel in) {
        // The nested App is read through App's class loader in the first slot, before the version
        // fields.
        app = in.readParcelable(App.class.getClassLoader());
        versionCode = in.readInt();
        versionName = in.readString();
        notes = in.readString();
    }

    /**
     * Parcelable creator field
     */
    public static final Parcelable.Creator<AppVersion> CREATOR = new Parcelable.Creator() {
        @Override
        public AppVersion createFromParcel(Parcel in) {
            return new AppVersion(in);
        }

        @Override
        public AppVersion[] newArray(int size) {
            return new AppVersion[size];
        }
    };

    /**
     * Retrieve the app
     *
     * @return app
     */
    public final App getApp() {
        return this.app;
    }

    /**
     * Sets the app
     *
     * @param newApp to set
     */
    public final void setApp(App newApp) {
        this.app = newApp;
    }

    public final void setVersion(String newVersion) {
        versionName = newVersion;
    }

    /**
     * Sets the notes for this version
     *
     * @param newNotes to set
     */
    public final void setNotes(String newNotes) {
        this.notes = newNotes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with AppVersion(Parcel): app, versionCode, versionName, notes.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.app, flags);
        parcel.writeInt(this.versionCode);
        parcel.writeString(this.versionName);
        parcel.writeString(this.notes);
    }
}
