/*
 * Wraps an array as a fixed-size List view backed by that same array.
 */
package app.collect;

import java.util.Arrays;
import java.util.List;

public class ArrayUtils {
    public static <T> List<T> asList(T[] items) {
        return Arrays.asList(items);
    }
}
