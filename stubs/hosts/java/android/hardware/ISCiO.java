/*
 * Stands in for the interface of the SCiO sensor service built into some phones (an AIDL
 * interface, android.hardware.ISCiO with its Stub), which ScioPhoneInternalDevice reaches by
 * reflection: android.os.ServiceManager.getService("SCiO_service") and ISCiO.Stub.asInterface.
 * Only the members it looks up. The service behind it here: com.jalvotec.stubs.sensor.PhoneSensorStandIn.
 */
package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISCiO extends IInterface {

    /** Writes the sensor's id into the buffer and returns its length in bytes. */
    int getID(byte[] id) throws RemoteException;

    /** The size in bytes of a reading of the given type: 1 diff, 2 nir, 3 adspec. */
    int getMessageSize(byte type) throws RemoteException;

    /** Takes one reading of what is in front of the sensor into the three buffers. */
    void takeSample(byte[] diff, byte[] nir, byte[] adspec) throws RemoteException;

    /** The sensor's image-to-spectrum tag. */
    String getI2STag() throws RemoteException;

    abstract class Stub extends Binder implements ISCiO {
        private static final String DESCRIPTOR = "android.hardware.ISCiO";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISCiO asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Without a local ISCiO this stub gives null; AIDL's generated asInterface returns a
            // remote proxy instead.
            return local instanceof ISCiO ? (ISCiO) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
