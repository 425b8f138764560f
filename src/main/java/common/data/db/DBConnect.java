/*
 * Runs SQL against a MySQL-compatible database chosen by a configuration key. Each call borrows a
 * connection from DBConnectPool and gives it back in a finally block. Every statement is timed and
 * added to a log list held by the instance, which callers read back through getSQLLog, so one
 * DBConnect keeps the history of everything it ran. A batch of updates runs as one transaction.
 * Statement text is rewritten for MariaDB system table names before it runs, and result sets
 * become Rows through a static converter that SQLiteMemory also uses.
 */
package common.data.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.parameter.properties;

/**
 * 数据库操作，连接配置按datakey取自配置文件
 */
public class DBConnect {
	/**
	 * Selects both the "db.<datakey>.*" configuration entries and the pool list for this key; the
	 * no-argument constructor uses "default".
	 */
	private String datakey;
	/**
	 * Grows with every statement run through this instance and is not cleared anywhere in this
	 * class.
	 */
	private ArrayList<SQLLog> sqlLogList = new ArrayList<>();
	private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public DBConnect() {
		this("default");
	}

	public DBConnect(String datakey) {
		this.datakey = datakey;
	}

	/**
	 * Reads only the configured name; no connection is opened.
	 */
	public String getDBName() {
		return properties.get("db." + datakey + ".database");
	}

	/**
	 * Borrows a pooled connection only to read the product name from JDBC metadata, and releases
	 * it even when reading the metadata fails.
	 */
	public String getDBProduct() throws YosException {
		DBConnectPool.YosConnection yosConnection = DBConnectPool.getYosConnection(datakey);
		try {
			return yosConnection.getConnection().getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new YosException(e.getMessage());
		} finally {
			DBConnectPool.release(yosConnection);
		}
	}

	public ArrayList<SQLLog> getSQLLog() {
		return sqlLogList;
	}

	public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
		return runSqlQuery(sqlFactory.getSQL());
	}

	/**
	 * The log records the caller's sql, not the MariaDB-rewritten text. Elapsed milliseconds are
	 * counted from before the statement is created. On failure an entry with zero rows and the
	 * driver message is logged before the error is rethrown as YosException.
	 */
	public Rows runSqlQuery(String sql) throws YosException {
		DBConnectPool.YosConnection yosConnection = DBConnectPool.getYosConnection(datakey);
		long starttime = Calendar.getInstance().getTimeInMillis();
		try (Statement statement = yosConnection.getConnection().createStatement()) {
			Rows rows = toRows(statement.executeQuery(sql(yosConnection, sql)), true);
			sqlLogList.add(new SQLLog(sql, Calendar.getInstance().getTimeInMillis() - starttime, true, "", rows.size()));
			return rows;
		} catch (SQLException e) {
			sqlLogList.add(new SQLLog(sql, Calendar.getInstance().getTimeInMillis() - starttime, false, e.getMessage(), 0));
			throw new YosException(e.getMessage());
		} finally {
			DBConnectPool.release(yosConnection);
		}
	}

	public int runSqlUpdate(String sql) throws YosException {
		ArrayList<String> sqllist = new ArrayList<>();
		sqllist.add(sql);
		return runSqlUpdate(sqllist);
	}

	/**
	 * 在一个事务中执行多条语句，返回影响行数合计
	 */
	public int runSqlUpdate(ArrayList<String> sqllist) throws YosException {
		// Auto-commit is switched off so all statements commit together. The first failure stops
		// the loop, rolls back the statements before it, and surfaces as YosException. If two
		// statements affect 2 and 3 rows, the result is 5.
		DBConnectPool.YosConnection yosConnection = DBConnectPool.getYosConnection(datakey);
		int count = 0;
		try {
			yosConnection.getConnection().setAutoCommit(false);
			try (Statement statement = yosConnection.getConnection().createStatement()) {
				for (String sql : sqllist) {
					long starttime = Calendar.getInstance().getTimeInMillis();
					try {
						statement.execute(sql(yosConnection, sql));
						// getUpdateCount gives -1 when a statement returned a result set or has no
						// count, so it is clamped to 0; a select followed by an update of 4 rows
						// therefore totals 4, not 3.
						int rows = Math.max(statement.getUpdateCount(), 0);
						count += rows;
						sqlLogList.add(new SQLLog(sql, Calendar.getInstance().getTimeInMillis() - starttime, true, "", rows));
					} catch (SQLException e) {
						sqlLogList.add(new SQLLog(sql, Calendar.getInstance().getTimeInMillis() - starttime, false, e.getMessage(), 0));
						// Rethrown so the outer handler rolls back the whole batch.
						throw e;
					}
				}
			}
			yosConnection.getConnection().commit();
			return count;
		} catch (SQLException e) {
			try {
				// A failed rollback is ignored so that the original error is the one reported.
				yosConnection.getConnection().rollback();
			} catch (SQLException e1) {
			}
			throw new YosException(e.getMessage());
		} finally {
			try {
				// Restores auto-commit before the connection goes back to the pool; otherwise the
				// next borrower would inherit manual-commit mode.
				yosConnection.getConnection().setAutoCommit(true);
			} catch (SQLException e) {
			}
			DBConnectPool.release(yosConnection);
		}
	}

	/**
	 * MariaDB中MySQL 8的INNODB_TABLES等系统表名为INNODB_SYS_TABLES等
	 */
	private String sql(DBConnectPool.YosConnection yosConnection, String sql) {
		// Case-insensitive whole-word match: "innodb_tables" becomes "INNODB_SYS_tables", while
		// "INNODB_TABLESPACES" is left alone because no word boundary follows TABLES.
		return yosConnection.mariadb ? sql.replaceAll("(?i)\\bINNODB_(TABLES|INDEXES|FIELDS)\\b", "INNODB_SYS_$1") : sql;
	}

	/**
	 * Column labels (aliases) are the keys for both the row values and the field metadata, so two
	 * columns with the same label overwrite each other. The field type falls back to Object when
	 * the driver's class name cannot be loaded. Date and time values become text: LocalDateTime
	 * uses the fixed pattern, and java.sql.Date uses its yyyy-mm-dd form.
	 */
	static Rows toRows(ResultSet resultSet, boolean withfieldmeta) throws SQLException {
		Rows rows = new Rows();
		ResultSetMetaData metaData = resultSet.getMetaData();
		int count = metaData.getColumnCount();
		if (withfieldmeta) {
			for (int i = 1; i <= count; i++) {
				Class<?> fieldtype;
				try {
					fieldtype = Class.forName(metaData.getColumnClassName(i));
				} catch (Exception e) {
					fieldtype = Object.class;
				}
				rows.getFieldMetaMap().put(metaData.getColumnLabel(i), new FieldMeta(metaData.getTableName(i), metaData.getColumnName(i), fieldtype));
			}
		}
		while (resultSet.next()) {
			Row row = new Row();
			for (int i = 1; i <= count; i++) {
				Object value = resultSet.getObject(i);
				if (value instanceof LocalDateTime) {
					value = ((LocalDateTime) value).format(DATETIME_FORMATTER);
				} else if (value instanceof java.sql.Timestamp) {
					// Timestamp.toString always prints at least one fractional digit, so keeping
					// 19 characters drops the fraction; a value ending ":05.0" keeps ":05".
					value = value.toString().substring(0, 19);
				} else if (value instanceof java.sql.Date) {
					value = value.toString();
				}
				row.put(metaData.getColumnLabel(i), value);
			}
			rows.add(row);
		}
		resultSet.close();
		return rows;
	}
}
