package cylelor.utils;

public final class TextHelper {

    private TextHelper() {
        // utility class
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * @return the text, or "" for null
     */
    public static String checkNullEmptyString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Replaces every character other than letters, digits, '.', '-' and '_' by '_', e.g.
     * "X-Ray 1/2" gives "X-Ray_1_2".
     */
    public static String convertStringToSafeFileName(String s) {
        return checkNullEmptyString(s).replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
