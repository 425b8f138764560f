/*
 * Looks up an application's name in sys_systemapp by numeric id, returning an empty string when
 * the id has no row.
 */
package beans.systemapp;

import common.YosException;
import common.data.Rows;
import common.data.db.DBConnect;

public class SystemApp {
	public static String getSystemAppName(long systemappid) throws YosException {
		Rows rows = new DBConnect().runSqlQuery("select systemappname from sys_systemapp where systemappid=" + systemappid);
		return rows.isEmpty() ? "" : rows.get(0).getString("systemappname");
	}
}
