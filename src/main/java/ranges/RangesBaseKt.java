/*
 * Throws IllegalArgumentException, naming the step, when the caller reports that the step is not
 * positive.
 */
package ranges;

abstract class RangesBaseKt {
    public static void checkStepIsPositive(boolean isPositive, int step) {
        if (!isPositive) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
    }
}
