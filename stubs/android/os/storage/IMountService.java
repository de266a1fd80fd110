// Stand-in for the platform's hidden mount service interface (IMountService), which newer Android
// versions no longer have: the app reaches it through ServiceManager.getService("mount"). Only a
// local implementation of the binder is used; with no mount service, asInterface answers null.
package android.os.storage;

import android.os.IBinder;
import android.os.IInterface;

public interface IMountService extends IInterface {

    String DESCRIPTOR = "IMountService";

    int mountVolume(String mountPoint);

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryption);

    int formatVolume(String mountPoint);

    class Stub {
        public static IMountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMountService ? (IMountService) local : null;
        }
    }
}
