/*
 * Binder-side callback for the Android IPackageDataObserver interface. A subclass of
 * PackageDataObserverStub implements onPackageDataCleared and is passed where that interface is
 * expected; onTransact decodes incoming transactions and forwards them to it.
 */
package com.rentavo.save.free;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PackageDataObserver extends IInterface{
    public abstract void onPackageDataCleared(String packageName, boolean succeeded) throws RemoteException;
    public static abstract class PackageDataObserverStub extends Binder implements PackageDataObserver {
        public PackageDataObserverStub() {
            this.attachInterface(this, "android.content.pm.IPackageDataObserver");
        }
        public IBinder asBinder() {
            return this;
        }
        
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("android.content.pm.IPackageDataObserver");
                    return true;
                }
                // Arguments are read in the order the caller writes them: the package name, then
                // an int where any nonzero value means success. A mismatched interface token makes
                // enforceInterface throw.
                case TRANSACTION_onPackageDataCleared:
                {
                    data.enforceInterface("android.content.pm.IPackageDataObserver");
                    String packageName = data.readString();
                    boolean succeeded = (0!=data.readInt());
                    this.onPackageDataCleared(packageName, succeeded);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        static final int TRANSACTION_onPackageDataCleared = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
