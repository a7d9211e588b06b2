package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entity object containing information relevant to an import / export operation being reported
 */
public class ImportExportResponse implements Parcelable {
    /**
     * Import / Export type
     */
    private ImportExportResponseTypeEnum type;

    /**
     * Did it succeed?
     */
    private boolean success;

    /**
     * Primary message
     */
    private String message;

    /**
     * Default empty constructor
     */
    public ImportExportResponse() {
        super();
    }

    /**
     * Constructor to parcelize
     *
     * @param in parcel to unpack
     */
    public ImportExportResponse(Parcel in) {
        // Reads type, success and message in the order writeToParcel writes them.
        this.type = in.readParcelable(ImportExportResponseTypeEnum.class.getClassLoader());
        // Only a byte of 1 counts as success; any other value reads as failure.
        this.success = in.readByte() == 1;
        this.message = in.readString();
    }

    // ---------------------------------------------------------------------------------
    // Mutator Methods
    // ---------------------------------------------------------------------------------

    /**
     * Sets the import / export type
     *
     * @param type to set
     */
    public final void setType(ImportExportResponseTypeEnum type) {
        this.type = type;
    }

    /**
     * Retrieves whether or not the operation was a success
     * @return true if succeeded, otherwise false
     */
    public final boolean isSuccess() {
        return this.success;
    }

    /**
     * Indicates whether or not the operation succeeded
     *
     * @param success to set
     */
    public final void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Retrieves the operation message
     * @return operation message
     */
    public final String getMessage() {
        return this.message;
    }

    /**
     * Update the operation message
     *
     * @param message to set
     */
    public final void setMessage(String message) {
        this.message = message;
    }

    // ---------------------------------------------------------------------------------
    // IParcelable Implementation
    // ---------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The type is written as a nested parcelable; keep the field order in step with the Parcel
        // constructor.
        parcel.writeParcelable(this.type, flags);
        parcel.writeByte((byte) (this.success ? 1 : 0));
        parcel.writeString(this.message);
    }

    /**
     * Parcelable creator field
     */
    public static final Creator<ImportExportResponse> CREATOR = new Creator<ImportExportResponse>() {
        @Override
        public ImportExportResponse createFromParcel(Parcel in) {
            return new ImportExportResponse(in);
        }

        @Override
        public ImportExportResponse[] newArray(int size) {
            return new ImportExportResponse[size];
        }
    };
}
