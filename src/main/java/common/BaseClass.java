/*
 * Shared base for controllers and SQL builders: each instance carries its own DBConnect, while
 * table metadata is cached in static maps seen by every instance. createTableID issues ids per
 * table, counting up from the current maximum of the column named by getuniquecolumnname. Column
 * names and types are read from information_schema together on first use and stay cached until
 * cleanTableColumnNamesMaps; column titles stay cached per table.column until
 * cleanTableColumnTitle.
 */
package common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.db.DBConnect;

public class BaseClass implements YosLogger {
	public enum JOINTYPE {
		inner
	}

	/**
	 * BaseSQL overwrites this with the caller's connection, so a builder and its controller work
	 * through the same one.
	 */
	public DBConnect dbConnect = new DBConnect();

	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public String getDate_Str() {
		return getDate_Str(new Date());
	}

	public String getDate_Str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public String getDateTime_Str() {
		return getDateTime_Str(new Date());
	}

	public String getDateTime_Str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * SQL字符串值转义：反斜杠及单引号前加\，可放在单引号之间拼入SQL
	 */
	public static String escapeSQL(Object value) {
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added for
		// each quote would be doubled too; it's becomes it\'s and a\b becomes a\\b.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * SQL名称（表、索引、字段）加反引号
	 */
	public static String quoteSQLName(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private static HashMap<String, Long> tableIDMap = new HashMap<>();

	/**
	 * 生成表的下一个ID，首次从表中唯一字段的最大值开始
	 */
	public long createTableID(String table) throws YosException {
		// The check, read and increment run under one lock on the map, so concurrent callers get
		// distinct ids, and the table is read only on the first request.
		synchronized (tableIDMap) {
			if (!tableIDMap.containsKey(table)) {
				// ifnull turns the null maximum of an empty table into 0, so its first id is 1; a
				// table whose maximum is 41 gets 42.
				Rows rows = dbConnect.runSqlQuery("select ifnull(max(" + getuniquecolumnname(table) + "),0) as maxid from " + table);
				tableIDMap.put(table, rows.get(0).getLong("maxid"));
			}
			long id = tableIDMap.get(table) + 1;
			tableIDMap.put(table, id);
			return id;
		}
	}

	/**
	 * 表唯一字段名称
	 */
	public String getuniquecolumnname(String table) throws YosException {
		Rows rows = dbConnect.runSqlQuery("select uniquecolumnname from sys_object where table_name='" + table + "'");
		return rows.isEmpty() ? "" : rows.get(0).getString("uniquecolumnname");
	}

	/**
	 * 表数据版本号字段名称
	 */
	public String getdataversioncolumnname(String table) {
		// Built from the name alone with no lookup: orders gives orders_dataversion.
		return table + "_dataversion";
	}

	public static ConcurrentHashMap<String, ArrayList<String>> tableColumnNames = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, HashMap<String, String>> tableColumnTypes = new ConcurrentHashMap<>();

	/**
	 * 数据库表中实际存在的字段
	 */
	public ArrayList<String> getTableColumnNames(String table) throws YosException {
		// Types are stored before names, so whenever a name list is present getColumnType also
		// finds its type map; a table missing from the schema caches an empty list.
		if (!tableColumnNames.containsKey(table)) {
			ArrayList<String> names = new ArrayList<>();
			HashMap<String, String> types = new HashMap<>();
			for (Row row : dbConnect.runSqlQuery("select COLUMN_NAME,DATA_TYPE from information_schema.`COLUMNS` where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='" + table + "' order by ORDINAL_POSITION")) {
				names.add(row.getString("COLUMN_NAME").toLowerCase());
				types.put(row.getString("COLUMN_NAME").toLowerCase(), row.getString("DATA_TYPE").toLowerCase());
			}
			tableColumnTypes.put(table, types);
			tableColumnNames.put(table, names);
		}
		return tableColumnNames.get(table);
	}

	public String getColumnType(String table, String col) throws YosException {
		// Called only to make sure both caches are filled; columns are matched lower-cased and an
		// unknown column gives an empty string.
		getTableColumnNames(table);
		return tableColumnTypes.get(table).getOrDefault(col.toLowerCase(), "");
	}

	/**
	 * 表字段配置，按字段名分组
	 */
	public RowsMap getTableColumns(String table) throws YosException {
		return dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table + "' order by sequence").toRowsMap("column_name");
	}

	private static ConcurrentHashMap<String, String> tableColumnTitles = new ConcurrentHashMap<>();

	public String getTableColumnTitle(String table, String col) throws YosException {
		String key = table + "." + col;
		if (!tableColumnTitles.containsKey(key)) {
			Rows rows = dbConnect.runSqlQuery("select column_title from sys_objectcols where table_name='" + table + "' and column_name='" + col + "'");
			// A missing title is cached as an empty string, so it is not queried again until
			// cleanTableColumnTitle.
			tableColumnTitles.put(key, rows.isEmpty() ? "" : rows.get(0).getString("column_title"));
		}
		return tableColumnTitles.get(key);
	}

	/**
	 * 字段是否为某个表的唯一字段（即对该表的引用）
	 */
	public boolean isTableUniqueColumnName(String col) throws YosException {
		return dbConnect.runSqlQuery("select table_name from sys_object where uniquecolumnname='" + col + "'").isNotEmpty();
	}

	public void cleanTableColumnNamesMaps(String table) {
		tableColumnNames.remove(table);
		tableColumnTypes.remove(table);
	}

	public void cleanTableColumnTitle(String table, String col) {
		tableColumnTitles.remove(table + "." + col);
	}
}
