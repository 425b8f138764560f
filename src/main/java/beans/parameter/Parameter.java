/*
 * Reads one value from sys_parameter by its parameter key with a fresh DBConnect; when no row
 * matches it returns an empty string rather than null.
 */
package beans.parameter;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * 系统参数
 */
public class Parameter {
	public static String get(String key) throws YosException {
		Rows rows = new DBConnect().runSqlQuery("select value from sys_parameter where parameter='" + key + "'");
		return rows.isEmpty() ? "" : rows.get(0).getString("value");
	}
}
