/*
 * Stand-in for the built-in printer service's AIDL interface IWoyouService (not served by any
 * registry): just the type and Stub.asInterface, which wraps the service's binder.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IBinder;
import android.os.IInterface;

public interface IWoyouService extends IInterface {

    abstract class Stub extends android.os.Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) return (IWoyouService) local;
            // AIDL-generated code returns a call-forwarding Proxy here, but this wrapper only
            // returns the binder from asBinder.
            return () -> obj;
        }
    }
}
