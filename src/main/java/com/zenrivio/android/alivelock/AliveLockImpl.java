/*
 * Serves as a parcelable handle for an alive lock. Acquire calls look up the framework component
 * registered as "mfe.alivelock" and pass this handle to it. The stub and tag are written to a
 * Parcel so the handle can be rebuilt elsewhere. When the component is absent or of another type,
 * the acquire calls do nothing.
 */
package com.zenrivio.android.alivelock;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.android.framework.FrameworkComponent;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.android.utils.RuntimeRepository;

final class AliveLockImpl implements AliveLock {

    final RuntimeRepository.Stub stub;
    final String tag;

    public AliveLockImpl(RuntimeRepository.Stub stub, String tag) {
        this.stub = stub;
        this.tag = tag;
    }

    @Override
    public void acquire(Context context) {
        AliveLockComponent component = findComponent(context);
        if (component != null) {
            component.acquire(this);
        }
    }

    @Override
    public void acquireFor(Context context, int type, long timeout) {
        AliveLockComponent component = findComponent(context);
        if (component != null) {
            component.acquireFor(this, type, timeout);
        }
    }

    private static AliveLockComponent findComponent(Context context) {
        // Returns null unless the registered component is an AliveLockComponent, so both acquire
        // methods null-check the result.
        FrameworkComponent component = FrameworkManager.getInstance(context).getComponent("mfe.alivelock");
        if (component != null && component instanceof AliveLockComponent) {
            return (AliveLockComponent) component;
        }
        return null;
    }

    /**
     * Reads the stub first and the tag second, so writeToParcel must keep this same order or each
     * field will be read from the wrong position.
     */
    private AliveLockImpl(Parcel parcel) {
        this.stub = RuntimeRepository.Stub.CREATOR.createFromParcel(parcel);
        this.tag = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Hands the parcel to the stub's own writeToParcel before appending the tag, which matches
        // what RuntimeRepository.Stub.CREATOR reads back in the private constructor.
        stub.writeToParcel(parcel, flags);
        parcel.writeString(tag);
    }

    public static final Parcelable.Creator<AliveLockImpl> CREATOR = new Parcelable.Creator<AliveLockImpl>() {

        @Override
        public AliveLockImpl createFromParcel(Parcel parcel) {
            return new AliveLockImpl(parcel);
        }

        @Override
        public AliveLockImpl[] newArray(int count) {
            return new AliveLockImpl[count];
        }
    };

    @Override
    public String toString() {
        return "AliveLockImpl { stub = " + stub + ", tag = " + tag + " }";
    }
}
