/*
 * Checks hasValue: null, the empty string and empty lists and maps have no value, while non-empty
 * text or a non-empty list has one.
 */
package es.lornelio.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ParamsUtilsTest {

    @Test
    void emptyTextListsAndMapsHaveNoValue() {
        assertFalse(ParamsUtils.hasValue(null));
        assertFalse(ParamsUtils.hasValue(""));
        assertFalse(ParamsUtils.hasValue(List.of()));
        assertFalse(ParamsUtils.hasValue(Map.of()));
        assertTrue(ParamsUtils.hasValue("develop"));
        assertTrue(ParamsUtils.hasValue(List.of("develop")));
    }
}
