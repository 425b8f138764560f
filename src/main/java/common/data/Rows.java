/*
 * List of Row carrying a field metadata map keyed by column label. It converts into groups by a
 * key, one column as strings or an array, and JSON arrays.
 */
package common.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONArray;

public class Rows extends ArrayList<Row> {
	private static final long serialVersionUID = 1L;
	private LinkedHashMap<String, FieldMeta> fieldMetaMap = new LinkedHashMap<>();

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public Row getRow(int i) {
		return get(i);
	}

	public RowsMap toRowsMap(String key) {
		RowsMap rowsMap = new RowsMap();
		for (Row row : this) {
			// The key is put before get because RowsMap.get returns an unstored empty Rows for a
			// missing key, which would lose the row; rows missing the key group under the empty
			// string.
			if (!rowsMap.containsKey(row.getString(key))) {
				rowsMap.put(row.getString(key), new Rows());
			}
			rowsMap.get(row.getString(key)).add(row);
		}
		return rowsMap;
	}

	public ArrayList<String> toArrayList(String key) {
		ArrayList<String> list = new ArrayList<>();
		for (Row row : this) {
			list.add(row.getString(key));
		}
		return list;
	}

	public String[] toArray(String key) {
		return toArrayList(key).toArray(new String[0]);
	}

	public JSONArray toJsonArray() {
		JSONArray array = new JSONArray();
		for (Row row : this) {
			array.add(row.toJsonObject());
		}
		return array;
	}

	/**
	 * Raw values of one column in row order, nulls included.
	 */
	public JSONArray toJsonArray(String key) {
		JSONArray array = new JSONArray();
		for (Row row : this) {
			array.add(row.get(key));
		}
		return array;
	}

	public ArrayList<String> getFieldList() {
		// Returns a copy of the labels in insertion order, while getFieldMetaMap hands out the map
		// itself.
		return new ArrayList<>(fieldMetaMap.keySet());
	}

	public LinkedHashMap<String, FieldMeta> getFieldMetaMap() {
		return fieldMetaMap;
	}

	public FieldMeta getFieldMeta(String label) {
		return fieldMetaMap.get(label);
	}
}
