/*
 * Wraps one Binder call, exchangeUsageData, which sends a byte array across processes and returns
 * an int together with the array as the callee left it. Stub is the receiving-side base class, and
 * asInterface picks between the local object and a Proxy over a remote IBinder. The Proxy writes
 * the interface token and the array. Stub checks the token, runs the implementation, then writes a
 * no-exception marker, the int result and the array. The Proxy reads these back in exactly that
 * order, so both sides must change together.
 */
package com.velnovel.android.mdm.common.sdk;

import android.os.IInterface;

public interface IUsageResponseMarshaller extends IInterface {
    public static abstract class Stub extends android.os.Binder implements com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller {
        private static final java.lang.String DESCRIPTOR = "com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller";
        static final int TRANSACTION_exchangeUsageData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find this
         * object when the caller is in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the implementation lives in this process, so it is used
            // directly and no parcels are built.
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller))) {
                return ((com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller) iin);
            }
            // Only a remote binder reaches here; each call wraps it in a new Proxy.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so callers can identify this interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_exchangeUsageData: {
                    // A parcel whose interface token differs from DESCRIPTOR is rejected before
                    // the array is read.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    int _result = this.exchangeUsageData(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The array goes back after the call so changes the implementation made to it
                    // reach the caller.
                    reply.writeByteArray(_arg0);
                    return true;
                }
            }
            // Any other code is left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements com.velnovel.android.mdm.common.sdk.IUsageResponseMarshaller {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int exchangeUsageData(byte[] entity) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(entity);
                    mRemote.transact(Stub.TRANSACTION_exchangeUsageData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // Parcel copies the returned bytes into the caller's own array, so that array
                    // must be the same length as the one sent back.
                    _reply.readByteArray(entity);
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    public int exchangeUsageData(byte[] entity) throws android.os.RemoteException;
}
