package es.lornelio.utils;

/**
 * Class with utilities for params objects
 */
public class ParamsUtils {

    private ParamsUtils() {
        // Not to instantiate;
    }

    /**
     * Check if a param has an object value or not. Useful to check nulls and empty list and maps
     *
     * @param param the value to check
     * @return true -> has value, false -> has no vale or null
     */
    public static boolean hasValue(Object param) {
        // Anything whose toString is empty counts as no value, such as an empty string, list or
        // map.
        return param != null
                && !param.toString()
                .isEmpty();
    }
}
