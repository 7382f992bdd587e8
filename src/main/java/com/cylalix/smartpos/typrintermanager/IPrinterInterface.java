/*
 * Client side of the printer-manager service's V30 AIDL interface (the service runs on the
 * terminal), written as the AIDL tool would generate it. Receipts and results travel as
 * Parcelables.
 */
package com.cylalix.smartpos.typrintermanager;

/**
 * Contract of three calls to the printer service. A Stub subclass implements them on the service
 * side, and Proxy marshals them from the client.
 */
public interface IPrinterInterface extends android.os.IInterface {

    /**
     * Base class for the service-side implementation. Attaching itself under DESCRIPTOR lets
     * asInterface return this object directly within the same process, and onTransact unpacks
     * incoming calls and dispatches them to the abstract methods.
     */
    public static abstract class Stub extends android.os.Binder implements com.cylalix.smartpos.typrintermanager.IPrinterInterface {
        /**
         * Written as the interface token on every call and checked by enforceInterface, so client
         * and service must use the identical string.
         */
        private static final java.lang.String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.IPrinterInterface";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder lives in this process and implements
         * this interface, it returns that local object, so calls stay plain Java calls. Otherwise
         * it returns a Proxy that sends each call over Binder.
         */
        public static com.cylalix.smartpos.typrintermanager.IPrinterInterface asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.cylalix.smartpos.typrintermanager.IPrinterInterface))) {
                return ((com.cylalix.smartpos.typrintermanager.IPrinterInterface) iin);
            }
            return new com.cylalix.smartpos.typrintermanager.IPrinterInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each case checks the token and reads arguments in the order Proxy wrote them. It
            // then calls the method and writes the no-exception marker before any return value,
            // and codes it does not know go to Binder's own onTransact.
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers with the descriptor, so a caller can ask which interface this binder
                // implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_enableDebug: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // The boolean arrives as an int, and any nonzero value is true.
                    _arg0 = (0 != data.readInt());
                    this.enableDebug(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_print: {
                    data.enforceInterface(descriptor);
                    com.cylalix.smartpos.printerreceipt.ReceiptObject _arg0;
                    // A leading int marks presence: 0 means the client passed null, and print
                    // receives null.
                    if ((0 != data.readInt())) {
                        _arg0 = com.cylalix.smartpos.printerreceipt.ReceiptObject.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    com.cylalix.smartpos.printerreceipt.PrinterResult _result = this.print(_arg0);
                    reply.writeNoException();
                    // A null result is sent as a lone 0 flag, so the Proxy returns null. Otherwise
                    // a 1 flag is followed by the ordinal that PrinterResult.writeToParcel writes.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_checkPrinterStatus: {
                    data.enforceInterface(descriptor);
                    com.cylalix.smartpos.printerreceipt.PrinterResult _result = this.checkPrinterStatus();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation that holds the remote binder. Every method obtains two
         * Parcels, writes the token and arguments, transacts synchronously with flags 0 and
         * recycles both Parcels in finally, even when transact throws.
         */
        private static class Proxy implements com.cylalix.smartpos.typrintermanager.IPrinterInterface {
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
            public void enableDebug(boolean enable) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_enableDebug, _data, _reply, 0);
                    // Rethrows an exception that the service wrote into the reply, so a failure on
                    // the service side surfaces here rather than as a silent return.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public com.cylalix.smartpos.printerreceipt.PrinterResult print(com.cylalix.smartpos.printerreceipt.ReceiptObject receipt) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.cylalix.smartpos.printerreceipt.PrinterResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((receipt != null)) {
                        _data.writeInt(1);
                        // The receipt is written inline after a 1 flag, and the service rebuilds
                        // it with ReceiptObject.CREATOR from the same bytes.
                        receipt.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_print, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag means the service returned null, and that null reaches the caller
                    // unchanged.
                    if ((0 != _reply.readInt())) {
                        _result = com.cylalix.smartpos.printerreceipt.PrinterResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Reached only when transact and readException did not throw; otherwise the
                // exception propagates after finally recycles both Parcels.
                return _result;
            }

            @Override
            public com.cylalix.smartpos.printerreceipt.PrinterResult checkPrinterStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.cylalix.smartpos.printerreceipt.PrinterResult _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_checkPrinterStatus, _data, _reply, 0);
                    _reply.readException();
                    // As in print, the reply starts with a presence flag before the ordinal.
                    if ((0 != _reply.readInt())) {
                        _result = com.cylalix.smartpos.printerreceipt.PrinterResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and client and
         * service must agree on them. A new method therefore has to take a new offset rather than
         * shift the existing ones.
         */
        static final int TRANSACTION_enableDebug = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_print = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_checkPrinterStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    public void enableDebug(boolean enable) throws android.os.RemoteException;

    /**
     * May return null when the service returned null, so callers must check the result before
     * using it.
     */
    public com.cylalix.smartpos.printerreceipt.PrinterResult print(com.cylalix.smartpos.printerreceipt.ReceiptObject receipt) throws android.os.RemoteException;

    public com.cylalix.smartpos.printerreceipt.PrinterResult checkPrinterStatus() throws android.os.RemoteException;
}
