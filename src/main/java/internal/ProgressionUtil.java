package internal;

public final class ProgressionUtil {
    private ProgressionUtil() {
    }

    /** a mod b, always in [0, b) for a positive b. */
    private static int mod(int a, int b) {
        int rest = a % b;
        return rest >= 0 ? rest : rest + b;
    }

    /** (a - b) mod c, computed without overflowing. */
    private static int differenceModulo(int a, int b, int c) {
        return mod(mod(a, c) - mod(b, c), c);
    }

    /**
     * The last element that a progression from start toward end by step reaches, so that
     * iteration can land on it exactly.
     */
    public static int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - differenceModulo(end, start, step);
        }
        if (step < 0) {
            return start <= end ? end : end + differenceModulo(start, end, -step);
        }
        throw new IllegalArgumentException("Step is zero.");
    }
}
