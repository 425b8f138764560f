/*
 * Builds and runs an update on one table from values collected by setValue and the where fragments
 * from BaseSQL, returning runSqlUpdate's result.
 */
package common.data;

import java.util.LinkedHashMap;

import common.YosException;
import common.data.db.DBConnect;

/**
 * 单表数据更新SQL
 */
public class UpdateSQL extends BaseSQL<UpdateSQL> {
	private LinkedHashMap<String, Object> keyvaluemap = new LinkedHashMap<>();

	protected UpdateSQL(DBConnect dbConnect, String tablename) throws YosException {
		super(dbConnect, tablename);
	}

	@Override
	public UpdateSQL setSiteid(String siteid) {
		return setWhere("siteid", siteid);
	}

	@Override
	public UpdateSQL setUniqueid(long uniqueid) {
		return setWhere(uniquecolumnname, uniqueid);
	}

	public UpdateSQL setValue(String key, Object value) {
		// Keys are lower-cased, so setting a column twice keeps the last value at its first
		// position; booleans are stored as 1 or 0.
		keyvaluemap.put(key.toLowerCase(), value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
		return this;
	}

	public int update() throws YosException {
		StringBuilder sql = new StringBuilder("update ").append(tablename).append(" set ");
		boolean isfirstfield = true;
		for (String fieldname : keyvaluemap.keySet()) {
			Object value = keyvaluemap.get(fieldname);
			// Null is written as NULL; any other value is escaped and quoted, numbers included.
			sql.append(isfirstfield ? "" : ",").append(fieldname).append("=").append(value == null ? "NULL" : "'" + escapeSQL(value) + "'");
			isfirstfield = false;
		}
		// With no conditions added, the statement covers every row of the table.
		sql.append(" where 1=1");
		for (String where : wherelist) {
			sql.append(" and (").append(parameterDo(where)).append(")");
		}
		return dbConnect.runSqlUpdate(sql.toString());
	}
}
