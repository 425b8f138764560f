/*
 * Holds the record of one executed statement: its text, elapsed milliseconds, success flag, driver
 * error message (empty on success) and affected or returned row count. Fields are set only in the
 * constructor; DBConnect creates one per statement.
 */
package common.data.db;

/**
 * 数据库语句执行记录
 */
public class SQLLog {
	private String sql;
	private long runtime;
	private boolean success;
	private String errmsg;
	private int numofaffectedrows;

	public SQLLog(String sql, long runtime, boolean success, String errmsg, int numofaffectedrows) {
		this.sql = sql;
		this.runtime = runtime;
		this.success = success;
		this.errmsg = errmsg;
		this.numofaffectedrows = numofaffectedrows;
	}

	public String getSQL() {
		return sql;
	}

	public long getRuntime() {
		return runtime;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public int getNumofaffectedrows() {
		return numofaffectedrows;
	}
}
