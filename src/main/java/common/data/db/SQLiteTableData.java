/*
 * Collects the column values of one new row for an in-memory table, in the order they are set, and
 * writes them in a single insert statement. Setting a key again replaces its value but keeps its
 * position.
 */
package common.data.db;

import java.util.LinkedHashMap;

import common.YosException;

/**
 * 内存数据库表的一行新数据
 */
public class SQLiteTableData {
	private String table;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	SQLiteTableData(String table) {
		this.table = table;
	}

	public SQLiteTableData set(String key, Object value) {
		values.put(key, value);
		return this;
	}

	/**
	 * 值中可能含有单引号时转义
	 */
	public SQLiteTableData set(String key, Object value, boolean escape) {
		// Doubling single quotes keeps a value like O'Neil inside its quoted literal (written as
		// O''Neil). With escape false, or a null value, the value is stored unchanged.
		return set(key, escape && value != null ? value.toString().replace("'", "''") : value);
	}

	public void insert() throws YosException {
		StringBuilder fields = new StringBuilder();
		StringBuilder valuesql = new StringBuilder();
		for (String key : values.keySet()) {
			fields.append(fields.length() == 0 ? "" : ",").append(key);
			// Each non-null value is written as a quoted string literal and null as NULL;
			// set("a",1).set("b",null) gives "(a,b) values ('1',NULL)".
			valuesql.append(valuesql.length() == 0 ? "" : ",").append(values.get(key) == null ? "NULL" : "'" + values.get(key) + "'");
		}
		SQLiteMemory.runSqlUpdate("insert into " + table + "(" + fields + ") values (" + valuesql + ")");
	}
}
