package es.lornelio.utils;

import java.util.Collection;
import java.util.Map;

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
        // An empty list or map counts as no value, as does anything whose toString is empty, such
        // as an empty string.
        return param != null
                && !(param instanceof Collection && ((Collection<?>) param).isEmpty())
                && !(param instanceof Map && ((Map<?, ?>) param).isEmpty())
                && !param.toString()
                .isEmpty();
    }
}
