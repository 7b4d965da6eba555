/*
 * Public entry points for the range helpers. Each of its seven methods passes its arguments
 * unchanged to the same-named method in RangesCoreKt, whose class is package-private.
 */
package ranges;

public abstract class RangesKt extends RangesCoreKt {
    public static int coerceAtLeast(int value, int minimumValue) {
        return RangesCoreKt.coerceAtLeast(value, minimumValue);
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return RangesCoreKt.coerceAtMost(value, maximumValue);
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return RangesCoreKt.coerceAtMost(value, maximumValue);
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return RangesCoreKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static IntProgression downTo(int from, int to) {
        return RangesCoreKt.downTo(from, to);
    }

    /**
     * Throws for a step that is not positive, through the check in RangesCoreKt.step.
     */
    public static IntProgression step(IntProgression intProgression, int step) {
        return RangesCoreKt.step(intProgression, step);
    }

    /**
     * An end of Integer.MIN_VALUE yields the shared empty range.
     */
    public static IntRange until(int from, int to) {
        return RangesCoreKt.until(from, to);
    }
}
