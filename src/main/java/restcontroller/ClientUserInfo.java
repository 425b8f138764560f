/*
 * Builds the login reply by reading the name, third-party-developer flag and department id from
 * sys_users for the given row's userid, then adds the usersite id; an unknown user gives a row
 * holding only usersiteid.
 */
package restcontroller;

import common.YosException;
import common.data.Row;
import common.data.Rows;
import common.data.db.DBConnect;

/**
 * 登录用户信息
 */
public class ClientUserInfo {
	public static Row setLoginReturn(long usersiteid, Row row) throws YosException {
		Rows rows = new DBConnect().runSqlQuery("select name,isthirddeveloper,departmentid from sys_users where userid=" + row.getLong("userid"));
		Row userRow = rows.isEmpty() ? new Row() : rows.get(0);
		userRow.put("usersiteid", usersiteid);
		return userRow;
	}
}
