/*
 * Carries one usage result across a Parcel as a header of id, type and timestamp plus a payload
 * whose shape depends on the type. writeToParcel Java-serializes the one field that responseType
 * selects. Instead of copying those bytes into the parcel, it writes a binder whose
 * exchangeUsageData hands them out in chunks. readFromParcel reads the header in the same order
 * and pulls chunks through that binder until it returns -1. It then deserializes the bytes, with a
 * class filter, into the field the type selects.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

public class UsageResponse implements Parcelable {
    private String responseId;
    /**
     * Selects which one of the four payload fields below is sent; the other three come back null
     * after a trip through a Parcel.
     */
    private UsageResponseTypeEnum responseType;
    private long timestamp;
    private BucketedUsage combinedUsage;
    private BucketedAppUsage applicationUsage;
    private List<Usage> locationUsages;
    private List<Usage> rawUsages;
    /** The library classes that the payloads hold besides this package's entities. */
    private static final List<String> PAYLOAD_CLASSES = Arrays.asList("java.util.ArrayList", "java.util.HashMap",
            "java.util.LinkedHashMap", "java.util.Date", "java.lang.Long", "java.lang.Number", "java.lang.Enum");

    public final String getResponseId() {
        return responseId;
    }

    public final void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public final UsageResponseTypeEnum getResponseType() {
        return responseType;
    }

    public final void setResponseType(UsageResponseTypeEnum responseType) {
        this.responseType = responseType;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final List<Usage> getRawUsages() {
        return rawUsages;
    }

    public final void setRawUsages(List<Usage> rawUsages) {
        this.rawUsages = rawUsages;
    }

    public final BucketedUsage getCombinedUsage() {
        return combinedUsage;
    }

    public final void setCombinedUsage(BucketedUsage combinedUsage) {
        this.combinedUsage = combinedUsage;
    }

    public final BucketedAppUsage getApplicationUsage() {
        return applicationUsage;
    }

    public final void setApplicationUsage(BucketedAppUsage applicationUsage) {
        this.applicationUsage = applicationUsage;
    }

    public final List<Usage> getLocationUsages() {
        return locationUsages;
    }

    public final void setLocationUsages(List<Usage> locationUsages) {
        this.locationUsages = locationUsages;
    }

    /**
     * Unparcels through the Parcel constructor, so each read in readFromParcel must stay in the
     * order writeToParcel writes.
     */
    public static final Parcelable.Creator<UsageResponse> CREATOR = new Parcelable.Creator() {

        public final Object createFromParcel(Parcel in) {
            return new UsageResponse(in);
        }

        public final Object[] newArray(int size) {
            return new UsageResponse[size];
        }
    };

    public UsageResponse() {
    }

    public UsageResponse(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(responseId);
        // The type goes ahead of the payload because the reader needs it to choose which field the
        // payload bytes fill.
        out.writeParcelable(responseType, flags);
        out.writeLong(timestamp);
        byte[] payload = serializePayload();
        int length = 0;
        if (payload != null) {
            length = payload.length;
        }
        // The length acts only as a flag: the reader just checks that it is positive and takes the
        // real size from the binder stream.
        out.writeInt(length);
        if (length > 0) {
            // The stub serializes the payload again into its own stream. Each exchangeUsageData
            // call copies the next bytes into the caller's array and advances, so the binder can
            // be drained only once, and -1 marks the end.
            out.writeStrongBinder(new IUsageResponseMarshaller.Stub() {
                private final ByteArrayInputStream stream = new ByteArrayInputStream(serializePayload());

                public final int exchangeUsageData(byte[] value) throws RemoteException {
                    try {
                        return stream.read(value);
                    } catch (IOException e) {
                        throw new RemoteException();
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void readFromParcel(Parcel in) {
        responseId = in.readString();
        responseType = in.readParcelable(UsageResponseTypeEnum.class.getClassLoader());
        timestamp = in.readLong();
        // Example: a 150000-byte payload arrives as chunks of 65536, 65536 and 18928 bytes, and
        // then -1 ends the loop.
        if (in.readInt() > 0) {
            byte[] buffer = new byte[65536];
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            IUsageResponseMarshaller marshaller = IUsageResponseMarshaller.Stub.asInterface(in.readStrongBinder());
            try {
                int actual = 0;
                while ((actual = marshaller.exchangeUsageData(buffer)) != -1) {
                    ostream.write(buffer, 0, actual);
                }
            } catch (RemoteException e) {
                Log.e("UsageResponse", e.getMessage());
            }
            byte[] usageData = ostream.toByteArray();
            try {
                ByteArrayInputStream istream = new ByteArrayInputStream(usageData);
                ObjectInputStream stream = new ObjectInputStream(istream) {
                    // Only the classes a usage payload is made of are read; any other class is refused.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Accepts this package's own classes, including any subpackage, plus the
                        // exact names in PAYLOAD_CLASSES; an array class, whose name begins with
                        // "[", matches neither and is refused.
                        if (!desc.getName().startsWith(UsageResponse.class.getPackage().getName() + ".")
                                && !PAYLOAD_CLASSES.contains(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "not part of a usage payload");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // The cast in each case must match the object that serializePayload writes for the
                // same type, or readObject's result fails the cast and is only logged.
                switch (responseType) {
                case RawUsage:
                    rawUsages = (List<Usage>) stream.readObject();
                    break;
                case CombinedUsage:
                    combinedUsage = (BucketedUsage) stream.readObject();
                    break;
                case ApplicationUsage:
                    applicationUsage = (BucketedAppUsage) stream.readObject();
                    break;
                case LocationUsage:
                    locationUsages = (List<Usage>) stream.readObject();                    
                    break;
                }
            } catch (Exception e) {
                Log.e("UsageResponse", String.format("UsageResponse read serialization error [%s]", e.getMessage()));
            }
        }
    }

    /**
     * Serializes only the field chosen by responseType; an IOException is logged, and whatever
     * bytes were written before it are still returned.
     */
    private byte[] serializePayload() {
        byte[] payload = null;
        ByteArrayOutputStream ostream = null;
        try {
            ostream = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(ostream);
            // A type with no case here writes only the stream header, and readFromParcel, having
            // no case for it either, fills no field.
            switch (responseType) {
            case RawUsage:
                stream.writeObject(rawUsages);
                break;
            case CombinedUsage:
                stream.writeObject(combinedUsage);
                break;
            case ApplicationUsage:
                stream.writeObject(applicationUsage);
                break;
            case LocationUsage:
                stream.writeObject(locationUsages);
                break;
            }
        } catch (IOException e) {
            Log.e("UsageResponse", String.format("UsageResponse write serialization error [%s]", e.getMessage()));
        }
        if (ostream != null) {
            payload = ostream.toByteArray();
        }
        return payload;
    }
}
