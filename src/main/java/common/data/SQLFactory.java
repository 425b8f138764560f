/*
 * Holds one SQL text, either given directly (an optional sql: prefix is dropped) or loaded from a
 * class path resource under the owner's package. It fills $name$ placeholders by plain text
 * replacement before running. The paging constructor wraps the loaded text in an outer select with
 * an optional order by and a limit.
 */
package common.data;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

/**
 * SQL语句工厂：从类所在包的SQL目录读取SQL文件，$name$为参数
 */
public class SQLFactory {
	private String sql;

	public SQLFactory(String sql) {
		this.sql = sql.startsWith("sql:") ? sql.substring(4) : sql;
	}

	public SQLFactory(Object owner, String sqlname) throws YosException {
		// An owner in package a.b with name list reads a/b/SQL/list.sql.
		String path = owner.getClass().getPackage().getName().replace('.', '/') + "/SQL/" + sqlname + ".sql";
		InputStream inputStream = SQLFactory.class.getClassLoader().getResourceAsStream(path);
		if (inputStream == null) {
			throw new YosException("找不到SQL文件：" + path);
		}
		try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name())) {
			// The \A delimiter makes next() return the whole stream; an empty file yields an empty
			// string.
			sql = scanner.useDelimiter("\\A").hasNext() ? scanner.next().trim() : "";
		}
		// One trailing semicolon is removed so the text can sit inside the paging subquery.
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
	}

	public SQLFactory(Object owner, String sqlname, long pageSize, long pageNumber, String pageSorting) throws YosException {
		this(owner, sqlname);
		// pageNumber 2 with pageSize 50 gives limit 50,50; placeholders in the inner text can
		// still be filled afterwards.
		sql = "select * from (" + sql + ") yospage" + (pageSorting.equals("") ? "" : " order by " + pageSorting) + " limit " + (pageNumber - 1) * pageSize + "," + pageSize;
	}

	public void addParameter(String name, Object value) {
		String text;
		if (value instanceof Boolean) {
			// Booleans give 1 or 0, and null or the text null gives NULL, all unquoted; any other
			// value is wrapped in single quotes as given.
			text = (Boolean) value ? "1" : "0";
		} else if (value == null || "null".equals(value.toString())) {
			text = "NULL";
		} else {
			text = "'" + value + "'";
		}
		addParameter_SQL(name, text);
	}

	public void addParameter_SQL(String name, Object value) {
		// Every occurrence of $name$ is replaced; a name absent from the text changes nothing.
		sql = sql.replace("$" + name + "$", String.valueOf(value));
	}

	public void addParameter_in(String name, String[] values) {
		StringBuilder in = new StringBuilder("(");
		for (String value : values) {
			// Builds ('a','b'); an empty array gives ().
			in.append(in.length() == 1 ? "" : ",").append("'").append(value).append("'");
		}
		addParameter_SQL(name, in.append(")"));
	}

	public String getSQL() {
		return sql;
	}

	public Rows runSqlQuery(DBConnect dbConnect) throws YosException {
		return dbConnect.runSqlQuery(this);
	}

	public static InsertSQL createInsertSQL(DBConnect dbConnect, String table) throws YosException {
		return new InsertSQL(dbConnect, table);
	}

	public static UpdateSQL createUpdateSQL(DBConnect dbConnect, String table) throws YosException {
		return new UpdateSQL(dbConnect, table);
	}

	public static QuerySQL createQuerySQL(Controller controller, String table, String... fields) throws YosException {
		QuerySQL querySQL = new QuerySQL(controller, table);
		if (fields.length > 0) {
			querySQL.addQueryFields(String.join(",", fields));
		}
		return querySQL;
	}
}
