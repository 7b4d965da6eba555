/*
 * Holds two fixed dimension resource ids as compile-time integer constants.
 */
package resids;

// Dimension resource ids
public abstract class DimenIds {
    public static final int firstDimenId = 2131165280;
    public static final int secondDimenId = 2131165281;
}
