package datetime.util;

/**
 * Stand-in for the date-time library's string helper (not served).
 */
public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
