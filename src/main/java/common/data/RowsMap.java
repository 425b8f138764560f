/*
 * Map of key to Rows whose get gives a new empty Rows for an absent key without storing it.
 */
package common.data;

import java.util.HashMap;

public class RowsMap extends HashMap<String, Rows> {
	private static final long serialVersionUID = 1L;

	@Override
	public Rows get(Object key) {
		Rows rows = super.get(key);
		return rows == null ? new Rows() : rows;
	}
}
