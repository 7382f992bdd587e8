/*
 * Client side of the printer-manager service's older AIDL interface (the service runs on the
 * terminal), written as the AIDL tool would generate it.
 */
package com.cylalix.smartpos.typrintermanager.aidl;

/**
 * Older printer-service contract with four calls: startPrint, feedPaper, printBitmap and
 * getPrinterDeviceStatus. The last two return plain int codes instead of a Parcelable.
 */
public interface IPrinter extends android.os.IInterface {

    /**
     * Base class for a service-side implementation of this contract. It registers itself under
     * DESCRIPTOR so that asInterface can return it directly in the same process, and onTransact
     * routes incoming codes to the abstract methods.
     */
    public static abstract class Stub extends android.os.Binder implements com.cylalix.smartpos.typrintermanager.aidl.IPrinter {
        /**
         * Differs from IPrinterInterface's descriptor, so a binder serving one interface fails
         * enforceInterface for calls meant for the other.
         */
        private static final java.lang.String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.aidl.IPrinter";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the local object when the binder is in this process and implements IPrinter, a new
         * Proxy for a remote binder, and null for a null binder.
         */
        public static com.cylalix.smartpos.typrintermanager.aidl.IPrinter asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cylalix.smartpos.typrintermanager.aidl.IPrinter))) {
                return ((com.cylalix.smartpos.typrintermanager.aidl.IPrinter) iin);
            }
            return new com.cylalix.smartpos.typrintermanager.aidl.IPrinter.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case checks the token, reads arguments in the order Proxy wrote them and calls
            // the method. It writes the no-exception marker before the result, and unknown codes
            // fall through to Binder's own handling.
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                // Takes no arguments, so the reply carries only the no-exception marker.
                case TRANSACTION_startPrint: {
                    data.enforceInterface(descriptor);
                    this.startPrint();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_feedPaper: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    // The value is passed on unchecked, and zero or negative values reach
                    // feedPaper as given.
                    _arg0 = data.readInt();
                    this.feedPaper(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_printBitmap: {
                    data.enforceInterface(descriptor);
                    android.graphics.Bitmap _arg0;
                    // A 0 flag stands for a null bitmap; otherwise Bitmap.CREATOR rebuilds the
                    // bitmap that Proxy wrote with writeToParcel.
                    if ((0 != data.readInt())) {
                        _arg0 = android.graphics.Bitmap.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _result = this.printBitmap(_arg0);
                    reply.writeNoException();
                    // Int results are written with no presence flag, because an int cannot be
                    // null.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPrinterDeviceStatus: {
                    data.enforceInterface(descriptor);
                    int _result = this.getPrinterDeviceStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation holding the remote binder. Each method fills a fresh Parcel
         * with the token and arguments, transacts synchronously and always recycles both Parcels
         * in finally.
         */
        private static class Proxy implements com.cylalix.smartpos.typrintermanager.aidl.IPrinter {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startPrint() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startPrint, _data, _reply, 0);
                    // Throws here if the service reported an exception while handling the call.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void feedPaper(int mm) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written right after the token, matching the single readInt in onTransact.
                    _data.writeInt(mm);
                    mRemote.transact(Stub.TRANSACTION_feedPaper, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int printBitmap(android.graphics.Bitmap bitmap) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A presence flag precedes the bitmap, so passing null is allowed and reaches
                    // the service as null.
                    if ((bitmap != null)) {
                        _data.writeInt(1);
                        bitmap.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_printBitmap, _data, _reply, 0);
                    _reply.readException();
                    // The service's int code is returned unchanged, and the Proxy does not
                    // interpret it.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getPrinterDeviceStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPrinterDeviceStatus, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, because the reply holds the exception marker
                    // first and the int after it.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Offsets from FIRST_CALL_TRANSACTION in declaration order. Both sides must use the same
         * numbering, or a call reaches the wrong method.
         */
        static final int TRANSACTION_startPrint = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_feedPaper = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_printBitmap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getPrinterDeviceStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    public void startPrint() throws android.os.RemoteException;

    public void feedPaper(int mm) throws android.os.RemoteException;

    public int printBitmap(android.graphics.Bitmap bitmap) throws android.os.RemoteException;

    public int getPrinterDeviceStatus() throws android.os.RemoteException;
}
