/*
 * A Parcelable value holding a name, four booleans and a Context that crosses the parcel as an
 * IBinder. writeToParcel writes fields with ids 1 to 6, and d0_2 reads them back by the same ids.
 * Constructor parameter order (name, m, n, binder, p, q) matches the order of the ids.
 */
package d1;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class c0_2 extends i1.a_2 {
    public static final Parcelable.Creator<c0_2> CREATOR = new d0_2();
    private final Context o;
    private final String l;
    private final boolean p;
    private final boolean n;
    private final boolean m;
    private final boolean q;

    c0_2(String name, boolean strict, boolean verbose, IBinder instance, boolean secure, boolean local) {
        this.l = name;
        this.m = strict;
        this.n = verbose;
        // The binder argument is converted through helper calls and cast to Context. writeToParcel
        // reverses this into an IBinder for field 4.
        this.o = (Context) o1.b_2.V(o1.a_2.a_3.U(instance));
        this.p = secure;
        this.q = local;
    }

    /**
     * Field ids must stay in step with d0_2: 1 name, 2 m, 3 n, 4 binder, 5 p, 6 q. The start
     * position from the first call is handed to the closing call.
     */
    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        String name = this.l;
        int start = i1.c_2.a(destination);
        i1.c_2.p(destination, 1, name, false);
        i1.c_2.c(destination, 2, this.m);
        i1.c_2.c(destination, 3, this.n);
        i1.c_2.j(destination, 4, (IBinder) o1.b_2.W(this.o), false);
        i1.c_2.c(destination, 5, this.p);
        i1.c_2.c(destination, 6, this.q);
        i1.c_2.b(destination, start);
    }
}
