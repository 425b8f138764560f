/*
 * JUnit run listener that, on the first prepare call, creates the configured default database and
 * runs schema.sql into it, and drops that database when the test run finishes. prepare is
 * synchronized and guarded by a flag, so the schema runs once per JVM.
 */
package common;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import common.data.db.initialization.DBInitialization;
import common.parameter.properties;

/**
 * 测试数据库：首次使用时创建并执行表结构脚本，全部测试结束后删除
 */
public class TestDatabase extends RunListener {
	private static boolean prepared = false;

	private static void execute(String sql) throws Exception {
		// The URL has no database name because the database may not exist yet, or is about to be
		// dropped.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + properties.get("db.default.host") + ":" + properties.get("db.default.port") + "/", properties.get("db.default.user"), properties.get("db.default.password"))) {
			connection.createStatement().execute(sql);
		}
	}

	public static synchronized void prepare() throws Exception {
		if (!prepared) {
			execute("create database if not exists " + properties.get("db.default.database"));
			DBInitialization.SchemaInit();
			prepared = true;
		}
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		execute("drop database if exists " + properties.get("db.default.database"));
	}
}
