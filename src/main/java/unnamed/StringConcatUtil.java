/*
 * Joins two strings with +; a null argument appears as the text "null".
 */
package unnamed;

public final class StringConcatUtil {

    public static String concat(String first, String second) {
        return first + second;
    }
}
