package es.lornelio.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map helpers that return new maps and leave the input unchanged.
 */
public class MapUtil {
	private MapUtil() {
	}

	/**
	 * Sort a Map into a new one ordered by descending value
	 * 
	 * @param map initial map
	 * @return new sorted map
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
		// Comparing second to first gives descending order; throws on null values. Equal values
		// keep their input order, as List.sort is stable.
		list.sort((first, second) -> second.getValue().compareTo(first.getValue()));

		// LinkedHashMap keeps the sorted insertion order.
		Map<K, V> result = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}
}
