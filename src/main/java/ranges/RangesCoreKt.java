/*
 * Static helpers that clamp int and long values to bounds, and build progressions: counting down,
 * re-stepping an existing progression, and a half-open range. The step and range builders go
 * through IntProgression's and IntRange's constructors.
 */
package ranges;

import kotlin.jvm.internal.Intrinsics;

abstract class RangesCoreKt extends RangesBaseKt {
    public static int coerceAtLeast(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static long coerceAtMost(long value, long maximumValue) {
        return value > maximumValue ? maximumValue : value;
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        // An inverted range throws whatever the value is. For example, coerceIn(5, 10, 3) throws
        // rather than returning.
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue + " is less than minimum " + minimumValue + ".");
        } else if (value < minimumValue) {
            return minimumValue;
        } else {
            return value > maximumValue ? maximumValue : value;
        }
    }

    public static IntProgression downTo(int from, int to) {
        return IntProgression.Companion.of(from, to, -1);
    }

    public static IntProgression step(IntProgression intProgression, int step) {
        Intrinsics.checkNotNullParameter(intProgression, "<this>");
        // The new step must be positive; the sign is then taken from the source progression.
        // Example: 10 downTo 1 with step 3 becomes step -3 and yields 10, 7, 4, 1.
        RangesBaseKt.checkStepIsPositive(step > 0, step);
        IntProgression.Companion companion = IntProgression.Companion;
        int first = intProgression.getFirst();
        int last = intProgression.getLast();
        if (intProgression.getStep() <= 0) {
            step = -step;
        }
        return companion.of(first, last, step);
    }

    public static IntRange until(int from, int to) {
        // A half-open range ends at to - 1, e.g. until(0, 5) is 0..4. For Integer.MIN_VALUE, to -
        // 1 would overflow, so the empty range is returned.
        return to <= Integer.MIN_VALUE ? IntRange.Companion2.empty() : new IntRange(from, to - 1);
    }
}
