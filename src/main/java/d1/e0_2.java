package d1;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nullable;

/**
 * A Parcelable holding a flag, a nullable description and two ints. The constructor passes the
 * kind and type codes through m0_2.a and r_2.a and subtracts 1. writeToParcel writes the stored
 * ints as fields 3 and 4, after the flag and description as fields 1 and 2, which f0_2 reads back
 * by id.
 */
public final class e0_2 extends i1.a_2 {
    public static final Parcelable.Creator<e0_2> CREATOR = new f0_2();
    private final int o;
    private final boolean l;
    private final int n;
    @Nullable
    private final String m;

    e0_2(boolean enabled, String description, int kindCode, int typeCode) {
        this.l = enabled;
        this.m = description;
        // The stored value is the function's result minus 1, and N() later passes the stored value
        // to the same function.
        this.n = m0_2.a(kindCode) - 1;
        this.o = r_2.a(typeCode) - 1;
    }

    @Nullable
    public final String K() {
        return m;
    }

    public final boolean L() {
        return l;
    }

    public final int M() {
        return r_2.a(o);
    }

    public final int N() {
        return m0_2.a(n);
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        // The ids must match f0_2: 1 flag, 2 description, 3 n, 4 o. The start position is handed
        // to the closing call.
        int start = i1.c_2.a(destination);
        i1.c_2.c(destination, 1, l);
        i1.c_2.p(destination, 2, m, false);
        i1.c_2.k(destination, 3, n);
        i1.c_2.k(destination, 4, o);
        i1.c_2.b(destination, start);
    }
}
