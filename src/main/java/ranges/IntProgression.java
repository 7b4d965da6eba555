package ranges;

import kotlin.collections.IntIterator;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A sequence of ints from first toward last by a non-zero step. The iterator stops only when it
 * lands on last exactly, so last must be reachable from first in whole steps.
 */
public class IntProgression implements Iterable<Integer> {

    public static final Companion Companion = new Companion(null);
    private final int first;
    private final int last;
    private final int step;

    /**
     * Initializes a progression with the specified start and end values and non-zero step.
     */
    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // Negating Integer.MIN_VALUE overflows back to itself. toString negates a negative step,
        // so this value is rejected here.
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        // The stored last is the computed value, not endInclusive, so equals and hashCode compare
        // what iteration actually yields.
        this.last = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
        this.step = step;
    }

    /**
     * The first element in the progression.
     */
    public final int getFirst() {
        return this.first;
    }

    public boolean equals(Object obj) {
        if (obj instanceof IntProgression) {
            // All empty progressions are equal, whatever their bounds or step.
            if (isEmpty() && ((IntProgression) obj).isEmpty()) {
                return true;
            }
            IntProgression intProgression = (IntProgression) obj;
            return this.first == intProgression.first && this.last == intProgression.last && this.step == intProgression.step;
        }
        return false;
    }

    /**
     * The last element in the progression.
     */
    public final int getLast() {
        return this.last;
    }

    public int hashCode() {
        if (isEmpty()) {
            // Every empty progression hashes to -1, which keeps hashCode consistent with equals.
            return -1;
        }
        // Example: 1..3 step 1 gives (31 + 3) * 31 + 1 = 1055. Overflow only wraps, which is
        // harmless for a hash.
        return (((this.first * 31) + this.last) * 31) + this.step;
    }

    /**
     * Checks if the progression is empty.
     *
     * Progression with a positive step is empty if its first element is greater than the last element.
     * Progression with a negative step is empty if its first element is less than the last element.
     */
    public boolean isEmpty() {
        if (this.step > 0) {
            if (this.first <= this.last) {
                return false;
            }
        } else if (this.first >= this.last) {
            return false;
        }
        return true;
    }

    /**
     * The step of the progression.
     */
    public final int getStep() {
        return this.step;
    }

    @Override
    public IntIterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final IntProgression of(int start, int endInclusive, int step) {
            return new IntProgression(start, endInclusive, step);
        }

        private Companion() {
        }
    }

    public String toString() {
        StringBuilder sb;
        int shownStep;
        if (this.step > 0) {
            sb = new StringBuilder();
            sb.append(this.first);
            sb.append("..");
            sb.append(this.last);
            sb.append(" step ");
            shownStep = this.step;
        } else {
            sb = new StringBuilder();
            sb.append(this.first);
            sb.append(" downTo ");
            sb.append(this.last);
            sb.append(" step ");
            // A negative step is shown as "downTo" with its magnitude, e.g. "5 downTo 1 step 2"
            // for step -2.
            shownStep = -this.step;
        }
        sb.append(shownStep);
        return sb.toString();
    }
}
