/*
 * Lists the two kinds of import/export response and sends each over a parcel as its ordinal.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

public enum ImportExportResponseTypeEnum implements Parcelable {

    Export,
    Import;

    public static final Parcelable.Creator<ImportExportResponseTypeEnum> CREATOR = new Parcelable.Creator<ImportExportResponseTypeEnum>() {
        public ImportExportResponseTypeEnum createFromParcel(Parcel in) {
            // The int is used as an index into values(), so 0 is Export and 1 is Import.
            // Reordering the constants changes how existing parcels decode, and any other value
            // throws.
            return ImportExportResponseTypeEnum.values()[in.readInt()];
        }

        public ImportExportResponseTypeEnum[] newArray(int size) {
            return new ImportExportResponseTypeEnum[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay paired with createFromParcel, which reads back one int.
        parcel.writeInt(this.ordinal());

    }
}
