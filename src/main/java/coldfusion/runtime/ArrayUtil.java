package coldfusion.runtime;

/**
 * CFML array functions.
 */
public class ArrayUtil {

    /**
     * Appends a value at the end of the array.
     */
    public static boolean ArrayAppend(Array array, Object value) {
        return array.add(value);
    }
}
