/*
 * Defines a callback through which POS events, an int code plus a byte array, reach a listener,
 * possibly in another process over Binder. Stub.asInterface turns an IBinder into a listener: it
 * returns the local object when one lives in the same process, and otherwise wraps the binder in a
 * Proxy. The Proxy packs the interface token, event and data into a Parcel and transacts. The
 * receiving Stub checks the token, unpacks both arguments in the same order and calls onPosEvent.
 * One process-wide default implementation can be registered to take calls the remote side does not
 * handle.
 */
package com.cylalix.smartpos.service.v30;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Posservice的监听回调
 */
public interface PosServiceListener extends IInterface {

    /**
     * POS回调的事件
     */
    void onPosEvent(int event,byte[] data) throws RemoteException;

    /**
     * Posservice的监听回调
     */
    abstract class Stub extends Binder implements PosServiceListener {
        /**
         * Interface token that the Proxy writes and the Stub checks; both sides must use the
         * identical string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.cylalix.smartpos.service.v30.PosServiceListener";

        /**
         * Construct the stub at attach it to the interface. 构建存根并将其附加到接口
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it and
            // asInterface skips the Proxy for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.cylalix.smartpos.service.v30.PosServiceListener interface, generating
         * a proxy if needed. 如果IBinder是null,则返回null
         */
        public static PosServiceListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(
                    DESCRIPTOR);
            if (((iin != null) && (iin instanceof PosServiceListener))) {
                return ((PosServiceListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            // INTERFACE_TRANSACTION answers descriptor queries, and unknown codes fall through to
            // Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onPosEvent: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    _arg1 =
                            data.createByteArray();
                    this.onPosEvent(_arg0,_arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * 监听方法的Proxy代理
         */
        private static class Proxy implements PosServiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            @Override
            public void onPosEvent(int event,byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    _data.writeByteArray(data);
                    // A false result means the remote side did not handle the code. In that case
                    // the default implementation, if one is set, receives the same event and data,
                    // and the reply is not read.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPosEvent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onPosEvent( event,data);
                        return;
                    }
                    // Rethrows here any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static PosServiceListener sDefaultImpl;
        }

        static final int TRANSACTION_onPosEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Accepts only the first non-null implementation; any later call, and any call with null,
         * returns false without replacing it.
         */
        public static boolean setDefaultImpl(PosServiceListener impl) {
            if (Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static PosServiceListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

  /**
   * No-op listener whose asBinder returns null.
   */
  class Default implements PosServiceListener {

        @Override
        public void onPosEvent(int event,byte[] data) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
