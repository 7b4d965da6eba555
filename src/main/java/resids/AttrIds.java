/*
 * Holds three fixed attribute resource ids as compile-time integer constants.
 */
package resids;

// Attribute resource ids
public abstract class AttrIds {
    public static final int firstAttrId = 2130968619;
    public static final int secondAttrId = 2130969154;
    public static final int thirdAttrId = 2130969371;
}
