/*
 * HashMap-based result row whose typed getters read a missing or null value as empty, zero or
 * false.
 */
package common.data;

import java.math.BigDecimal;
import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

public class Row extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public String getString(String key) {
		Object value = get(key);
		return value == null ? "" : value.toString();
	}

	public long getLong(String key) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Other values are parsed as decimals and truncated, so "12.9" gives 12; a non-numeric
		// string throws NumberFormatException.
		return getString(key).equals("") ? 0L : new BigDecimal(getString(key)).longValue();
	}

	public int getInteger(String key) {
		// Narrowed by cast, so values outside the int range wrap.
		return (int) getLong(key);
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		// True for Boolean true, "1" or "true" in any case; anything else is false.
		return Boolean.TRUE.equals(value) || "1".equals(getString(key)) || "true".equalsIgnoreCase(getString(key));
	}

	public BigDecimal getBigDecimal(String key) {
		return getString(key).equals("") ? BigDecimal.ZERO : new BigDecimal(getString(key));
	}

	public JSONObject toJsonObject() {
		return new JSONObject(this);
	}
}
