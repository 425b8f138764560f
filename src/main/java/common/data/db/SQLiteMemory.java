/*
 * Runs SQL against one in-memory SQLite database shared by the whole process and opened on first
 * use. Every entry point is synchronized on the class, so statements run one at a time on the
 * single connection. Queries reuse DBConnect's row conversion. The list form of runSqlUpdate logs
 * a failing statement and moves on instead of stopping.
 */
package common.data.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import common.YosException;
import common.YosLogger;
import common.data.Rows;

/**
 * 内存数据库（SQLite），用于接口监控数据
 */
public class SQLiteMemory implements YosLogger {
	private static Connection connection;

	/**
	 * Called only from synchronized methods, which keeps the lazy check from opening a second
	 * database; a second in-memory connection would see none of the existing tables.
	 */
	private static Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:sqlite::memory:");
		}
		return connection;
	}

	public static Rows runSqlQuery(String sql) throws YosException {
		return query(sql, false);
	}

	public static Rows runSqlQueryWithFieldMeta(String sql) throws YosException {
		return query(sql, true);
	}

	private static synchronized Rows query(String sql, boolean withfieldmeta) throws YosException {
		try (Statement statement = getConnection().createStatement()) {
			return DBConnect.toRows(statement.executeQuery(sql), withfieldmeta);
		} catch (SQLException e) {
			throw new YosException(e.getMessage());
		}
	}

	public static synchronized int runSqlUpdate(String sql) throws YosException {
		try (Statement statement = getConnection().createStatement()) {
			return statement.executeUpdate(sql);
		} catch (SQLException e) {
			throw new YosException(e.getMessage());
		}
	}

	/**
	 * Each statement runs on its own. A failure is logged with its SQL, nothing is rolled back,
	 * and the next statement still runs.
	 */
	public static synchronized void runSqlUpdate(ArrayList<String> sqllist) {
		for (String sql : sqllist) {
			try {
				runSqlUpdate(sql);
			} catch (YosException e) {
				logger.error(e.getMessage() + "：" + sql);
			}
		}
	}
}
