/*
 * Reads schema.sql from the classpath, splits it into statements, and runs them all through
 * DBConnect as one transaction. A failure is logged rather than thrown, so startup carries on with
 * the earlier statements rolled back.
 */
package common.data.db.initialization;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import common.YosException;
import common.YosLogger;
import common.data.db.DBConnect;

/**
 * 表结构校验：执行表结构脚本（建表、补充初始数据，并将未登记的表登记到sys_object、sys_objectcols）
 */
public class DBInitialization implements YosLogger {
	public static void SchemaInit() {
		try (InputStream inputStream = DBInitialization.class.getClassLoader().getResourceAsStream("schema.sql"); Scanner scanner = new Scanner(inputStream, "UTF-8")) {
			ArrayList<String> sqllist = new ArrayList<>();
			// The "\A" delimiter reads the whole file as one token. It is split at a semicolon
			// followed by a line end or the end of input, so a semicolon in the middle of a line
			// stays inside its statement. Blank pieces are dropped.
			for (String sql : scanner.useDelimiter("\\A").next().split(";\\s*(\\r?\\n|$)")) {
				if (!sql.trim().equals("")) {
					sqllist.add(sql);
				}
			}
			new DBConnect().runSqlUpdate(sqllist);
		} catch (YosException | java.io.IOException e) {
			logger.error("表结构校验失败：" + e.getMessage());
		}
	}
}
