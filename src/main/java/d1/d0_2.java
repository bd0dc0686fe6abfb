/*
 * Builds c0_2 from a parcel by reading headers until the position reaches the end bound taken at
 * the start. Each header's field id picks which value it fills: 1 name, 2 and 3 the first two
 * flags, 4 the binder, 5 and 6 the last two flags. Unknown ids are skipped, and any field that is
 * absent keeps its default of null or false.
 */
package d1;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class d0_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = i1.b_2.x(source);
        String name = null;
        boolean strict = false;
        IBinder instance = null;
        boolean verbose = false;
        boolean secure = false;
        boolean local = false;
        while (source.dataPosition() < end) {
            int header = i1.b_2.q(source);
            switch (i1.b_2.l(header)) {
                case 1:
                    name = i1.b_2.f(source, header);
                    break;

                case 2:
                    strict = i1.b_2.m(source, header);
                    break;

                case 3:
                    verbose = i1.b_2.m(source, header);
                    break;

                case 4:
                    instance = i1.b_2.r(source, header);
                    break;

                case 5:
                    secure = i1.b_2.m(source, header);
                    break;

                case 6:
                    local = i1.b_2.m(source, header);
                    break;

                default:
                    i1.b_2.w(source, header);
                    break;
            }
        }

        // Called after the loop with the end bound taken at the start.
        i1.b_2.k(source, end);
        // The binder is read fourth but passed as the fourth argument, after both of the first two
        // flags, matching c0_2's constructor.
        return new c0_2(name, strict, verbose, instance, secure, local);
    }

    @Override
    public final Object[] newArray(int size) {
        return new c0_2[size];
    }

}
