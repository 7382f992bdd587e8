/*
 * Binder interface, in the AIDL layout, that delivers a CCID message (two bytes and a byte array)
 * to a listener and returns a byte array. A service calls asInterface on the binder it received.
 * In-process it gets the listener itself; otherwise it gets a Proxy that marshals the call as
 * transaction 1001. The listener extends Stub, whose onTransact unpacks the same fields and calls
 * onCcidReceived. Default is a no-op implementation.
 */
package com.cylalix.smartpos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CcidListener extends IInterface {
    byte[] onCcidReceived(byte tag, byte flag, byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements CcidListener {
        /**
         * Interface token the proxy writes and the stub checks; the literal copies of it elsewhere
         * must match.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.service.CcidListener";
        static final int TRANSACTION_onCcidReceived = 1001;

        public Stub() {
            this.attachInterface(this, "com.cylalix.smartpos.service.CcidListener");
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise wraps it in a
         * new Proxy; a null binder gives null.
         */
        public static CcidListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.cylalix.smartpos.service.CcidListener");
                return iin != null && iin instanceof CcidListener ? (CcidListener) iin : new CcidListener.Stub.Proxy(obj);
            }
        }

        public static CcidListener getDefaultImpl() {
            return CcidListener.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Fallback used only by Proxy when transact returns false. Once one is set, any further
         * call throws; null returns false and sets nothing.
         */
        public static boolean setDefaultImpl(CcidListener impl) {
            if (CcidListener.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                CcidListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Fields are read in the proxy's write order: token, first byte, second byte, byte array.
         * 1598968902 is IBinder.INTERFACE_TRANSACTION, the standard request for the descriptor.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1001:
                    data.enforceInterface("com.cylalix.smartpos.service.CcidListener");
                    byte arg0 = data.readByte();
                    byte arg1 = data.readByte();
                    byte[] arg2 = data.createByteArray();
                    byte[] _result = this.onCcidReceived(arg0, arg1, arg2);
                    // The no-exception marker goes before the result so that the proxy's
                    // readException finds the status first.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                case 1598968902:
                    reply.writeString("com.cylalix.smartpos.service.CcidListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements CcidListener {
            public static CcidListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.cylalix.smartpos.service.CcidListener";
            }

            public byte[] onCcidReceived(byte slot, byte seq, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                byte[] _result;
                try {
                    boolean _status;
                    _data.writeInterfaceToken("com.cylalix.smartpos.service.CcidListener");
                    _data.writeByte(slot);
                    _data.writeByte(seq);
                    _data.writeByteArray(data);
                    // Flags 0 makes a blocking two-way call. If transact returns false and a
                    // default impl is set, that impl serves the call locally instead of the reply
                    // being read.
                    _status = this.mRemote.transact(1001, _data, _reply, 0);
                    if (_status || CcidListener.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = _reply.createByteArray();
                        return _result;
                    }

                    _result = CcidListener.Stub.getDefaultImpl().onCcidReceived(slot, seq, data);
                } finally {
                    // Both parcels are recycled on every path, including the early return and a
                    // thrown RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }

    /**
     * Returns a null binder and a null reply for every message.
     */
    class Default implements CcidListener {
        @Override
        public IBinder asBinder() {
            return null;
        }
        @Override
        public byte[] onCcidReceived(byte slot, byte seq, byte[] data) throws RemoteException {
            return null;
        }
    }
}
