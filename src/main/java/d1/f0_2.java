/*
 * Builds e0_2 from a parcel, reading headers until the position reaches the end bound taken at the
 * start. Field id 1 fills the flag, 2 the description, and 3 and 4 the two ints, with unknown ids
 * skipped. Absent fields stay false, null or 0, and the values go to e0_2's constructor, which
 * maps the two ints again.
 */
package d1;

import android.os.Parcel;
import android.os.Parcelable;

public final class f0_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int end = i1.b_2.x(source);
        boolean enabled = false;
        String description = null;
        int kindIndex = 0;
        int typeIndex = 0;
        while (source.dataPosition() < end) {
            int header = i1.b_2.q(source);
            switch (i1.b_2.l(header)) {
                case 1:
                    enabled = i1.b_2.m(source, header);
                    break;

                case 2:
                    description = i1.b_2.f(source, header);
                    break;

                case 3:
                    // Both ints come from the values e0_2 stored, which were already mapped once.
                    kindIndex = i1.b_2.s(source, header);
                    break;

                case 4:
                    typeIndex = i1.b_2.s(source, header);
                    break;

                default:
                    i1.b_2.w(source, header);
                    break;
            }
        }

        i1.b_2.k(source, end);
        return new e0_2(enabled, description, kindIndex, typeIndex);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array form required by Parcelable.Creator; its slots start null.
        return new e0_2[size];
    }
}
