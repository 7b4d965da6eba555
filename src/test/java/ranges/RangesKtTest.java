/*
 * Checks the ranges helpers against fixed examples: clamping with the coerce functions, ascending,
 * descending and stepped progressions, until's exclusive end, and equality, emptiness, containment
 * and iteration; the list helper drains any Iterable into a List so a whole sequence can be
 * compared with one assertEquals.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RangesKtTest {

    private static List<Integer> list(Iterable<Integer> values) {
        List<Integer> out = new ArrayList<>();
        for (int value : values) {
            out.add(value);
        }
        return out;
    }

    @Test
    public void coerceClampsAndRejectsInvertedBounds() {
        assertEquals(5, RangesKt.coerceAtLeast(2, 5));
        assertEquals(3, RangesKt.coerceAtMost(9, 3));
        assertEquals(7L, RangesKt.coerceAtMost(7L, 10L));
        assertEquals(4, RangesKt.coerceIn(-1, 4, 8));
        assertEquals(8, RangesKt.coerceIn(20, 4, 8));
        assertEquals(6, RangesKt.coerceIn(6, 4, 8));
        // Minimum 8 is above maximum 4, so coerceIn must throw rather than pick a bound, and its
        // message must name both.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RangesKt.coerceIn(1, 8, 4));
        assertTrue(e.getMessage().contains("maximum 4 is less than minimum 8"));
    }

    @Test
    public void progressionsIterateToTheirLastElement() {
        assertEquals(Arrays.asList(5, 4, 3), list(RangesKt.downTo(5, 3)));
        assertTrue(RangesKt.downTo(1, 3).isEmpty());
        IntProgression byThree = RangesKt.step(new IntRange(1, 10), 3);
        // From 1 adding 3 gives 4, 7, then 10, which lands exactly on the range end.
        assertEquals(Arrays.asList(1, 4, 7, 10), list(byThree));
        IntProgression down = RangesKt.step(RangesKt.downTo(9, 1), 4);
        // Stepping a downTo progression keeps its direction: the positive 4 is stored as -4.
        assertEquals(-4, down.getStep());
        assertEquals(Arrays.asList(9, 5, 1), list(down));
        // From 1 adding 2 gives 3, and the next, 5, passes 4, so the last element is 3, not the
        // range end.
        assertEquals(Arrays.asList(1, 3), list(RangesKt.step(new IntRange(1, 4), 2)));
        assertEquals("9 downTo 1 step 4", down.toString());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RangesKt.step(new IntRange(1, 4), 0));
        assertEquals("Step must be positive, was: 0.", e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> RangesKt.step(new IntRange(1, 4), -2));
    }

    @Test
    public void untilExcludesItsEndAndHandlesMinValue() {
        assertEquals(Arrays.asList(0, 1, 2), list(RangesKt.until(0, 3)));
        // No int lies below Integer.MIN_VALUE, so until must give an empty range here.
        assertTrue(RangesKt.until(0, Integer.MIN_VALUE).isEmpty());
        IntRange top = new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE);
        // Iteration must stop after Integer.MAX_VALUE instead of wrapping around to
        // Integer.MIN_VALUE.
        assertEquals(Arrays.asList(Integer.MAX_VALUE - 1, Integer.MAX_VALUE), list(top));
    }

    @Test
    public void equalityAndEmptiness() {
        // A range whose first element exceeds its last is empty, and all empty ranges are equal
        // whatever their bounds.
        assertEquals(new IntRange(1, 0), new IntRange(5, 2));
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertEquals(new IntRange(1, 3), RangesKt.until(1, 4));
        // Both progressions end at 10 (1, 4, 7, 10), so their last elements match and they are
        // equal.
        assertEquals(new IntProgression(1, 10, 3), new IntProgression(1, 11, 3));
        assertFalse(new IntRange(1, 3).equals(new IntRange(1, 4)));
        assertTrue(new IntRange(2, 4).contains(3));
        assertFalse(new IntRange(2, 4).contains(5));
        java.util.Iterator<Integer> it = new IntRange(1, 1).iterator();
        assertEquals(Integer.valueOf(1), it.next());
        assertFalse(it.hasNext());
        // A one-element range yields once, and a further next() must throw.
        assertThrows(java.util.NoSuchElementException.class, it::next);
    }
}
