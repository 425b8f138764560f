/*
 * Describes an in-memory SQLite table by its name and an ordered list of columns. It builds the
 * SQL to check whether the table exists, create it and delete rows, and it starts new rows through
 * SQLiteTableData. The usual order is getTable, then addColumn for each column, then create when
 * dosNotExist returns true.
 */
package common.data.db;

import java.util.LinkedHashMap;

import common.YosException;

/**
 * 内存数据库表
 */
public class SQLiteTable {
	public enum FieldType {
		DATETIME, DATE, BIGINT, INT, VARCHAR
	}

	private String name;
	private LinkedHashMap<String, FieldType> columns = new LinkedHashMap<>();

	private SQLiteTable(String name) {
		this.name = name;
	}

	public static SQLiteTable getTable(String name) {
		return new SQLiteTable(name);
	}

	public boolean dosNotExist() throws YosException {
		// An empty result means no table of exactly this name exists yet.
		return SQLiteMemory.runSqlQuery("select name from sqlite_master where type='table' and name='" + name + "'").isEmpty();
	}

	public void addColumn(String column_name, FieldType fieldType) {
		columns.put(column_name, fieldType);
	}

	public void create() throws YosException {
		StringBuilder sql = new StringBuilder("create table ").append(name).append("(");
		for (String column_name : columns.keySet()) {
			// The comma is left out only right after the opening parenthesis, so columns a INT and
			// b VARCHAR give "create table t(a INT,b VARCHAR)". The enum constant's name is used
			// as the SQL type. Adding a column name twice keeps its first position but takes the
			// later type.
			sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ",").append(column_name).append(" ").append(columns.get(column_name));
		}
		SQLiteMemory.runSqlUpdate(sql.append(")").toString());
	}

	public SQLiteTableData makeData() {
		return new SQLiteTableData(name);
	}

	public void deleteData(String where) throws YosException {
		SQLiteMemory.runSqlUpdate("delete from " + name + " where " + where);
	}
}
