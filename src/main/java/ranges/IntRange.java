/*
 * A progression with step 1 and inclusive bounds. It adds a bounds check, a shared empty range,
 * and equality and hashing that ignore the step. Every empty range equals every other one.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {

    public static final Companion Companion2 = new Companion(null);
    /**
     * 1..0 is empty because first exceeds last. getEmpty and Companion.empty both return this one
     * instance.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange getEmpty() {
        return EMPTY;
    }

    public boolean contains(int value) {
        // With step 1 every integer between the bounds is a member, so comparing bounds is enough.
        // It is false for any empty range.
        return getFirst() <= value && value <= getLast();
    }

    public boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Any two empty ranges are equal, e.g. 5..2 and 1..0. Both also hash to -1, so equal
            // ranges keep equal hash codes.
            if (isEmpty() && ((IntRange) obj).isEmpty()) {
                return true;
            }
            IntRange intRange = (IntRange) obj;
            return getFirst() == intRange.getFirst() && getLast() == intRange.getLast();
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return (getFirst() * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    public Integer getEndInclusive() {
        return getLast();
    }

    /**
     * Both getters box the int bounds into Integer.
     */
    public Integer getStart() {
        return getFirst();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final IntRange empty() {
            return IntRange.getEmpty();
        }

        private Companion() {
        }
    }
}
