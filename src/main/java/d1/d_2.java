/*
 * A Parcelable pairing a feature name with an int version and a long version. L() reports the long
 * version unless it is -1, then the int one. Equality, hashing and toString all use the name and
 * L(), so two instances that store their versions differently still match when L() agrees.
 */
package d1;

import android.os.Parcel;
import android.os.Parcelable;

public class d_2 extends i1.a_2 {
    public static final Parcelable.Creator<d_2> CREATOR = new q_2();
    private final String l;
    /**
     * Set to -1 by the two-argument constructor.
     */
    @Deprecated
    private final int m;
    private final long n;

    public d_2(String name, int deprecatedVersion, long version) {
        this.l = name;
        this.m = deprecatedVersion;
        this.n = version;
    }

    public d_2(String name, long version) {
        this.l = name;
        this.n = version;
        this.m = -1;
    }

    /**
    * Return feature name.
    */
    public String K() {
        return l;
    }

    /**
    * Return feature version.
    * Will return long version if found, else int version.
    */
    public long L() {
        // For example, n of 5 gives 5; n of -1 and m of 3 gives 3; both -1 gives -1.
        return n == -1 ? m : n;
    }

    @Override
    public final boolean equals(Object other) {
        // Names must both be null or equal, and effective versions must match. For example, ("x",
        // 3, -1) equals ("x", 3L).
        if (other instanceof d_2) {
            d_2 otherVersion = (d_2) other;
            return (((K() != null) && K().equals(otherVersion.K()))
                    || ((K() == null) && (otherVersion.K() == null)))
                    && (this.L() == otherVersion.L());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same name and effective version that equals compares, keeping the two
        // consistent.
        return h1.n_2.b(K(), L());
    }

    @Override
    public final String toString() {
        h1.n_2.a_2 helper = h1.n_2.c(this);
        helper.a("name", K());
        helper.a("version", L());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field 2 holds the raw m, while field 3 holds L() rather than n, so an n of -1 is written
        // as m.
        int headerPosition = i1.c_2.a(dest);
        i1.c_2.p(dest, 1, K(), false);
        i1.c_2.k(dest, 2, m);
        i1.c_2.m(dest, 3, L());
        i1.c_2.b(dest, headerPosition);
    }
}
