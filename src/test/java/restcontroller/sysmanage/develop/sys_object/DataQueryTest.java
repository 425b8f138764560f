/*
 * Tests the ad hoc query API 10001601 and the table-column listing 10003201 across three data
 * keys: default, sqliteCache (backed by SQLiteMemory) and second. The second key is configured at
 * runtime from db.second.* system properties copied from db.default.*. It also covers saving,
 * reading and deleting SQL templates and linking a table to system apps. clean clears the
 * second-key properties and deletes the templates, object-app links and the system, client, module
 * and app rows that tableApps inserts.
 */
package restcontroller.sysmanage.develop.sys_object;

import static common.ApiCaller.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.TestDatabase;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.parameter.properties;

public class DataQueryTest {
	private static DBConnect dbConnect = new DBConnect();
	/**
	 * Settings copied from db.default.<key> to db.second.<key>, so the second data key reaches the
	 * same database.
	 */
	private static final String[] KEYS = { "host", "port", "database", "user", "password" };

	@BeforeClass
	public static void prepare() throws Exception {
		TestDatabase.prepare();
	}

	@AfterClass
	public static void clean() throws Exception {
		for (String key : KEYS) {
			System.clearProperty("db.second." + key);
		}
		dbConnect.runSqlUpdate("delete from sys_dataquery_sqltemplet");
		dbConnect.runSqlUpdate("delete from sys_objectapps");
		dbConnect.runSqlUpdate("delete from sys_systemapp where systemappid in (901,902)");
		dbConnect.runSqlUpdate("delete from sys_systemmodule where systemmoduleid=901");
		dbConnect.runSqlUpdate("delete from sys_systemclient where systemclientid=901");
		dbConnect.runSqlUpdate("delete from sys_system where systemid=901");
	}

	@Test
	public void dataqueryOnEachDatakey() throws Exception {
		// The result lists columns in select order and rows keyed by alias. columnsmeta maps each
		// alias back to its source, so t resolves to sys_object.table_name with its title and a
		// String field type.
		JSONObject data = call(10001601, "{\"sql\":\"select table_name as t,issystem from sys_object where table_name='sys_users'\"}").getJSONObject("data");
		assertEquals("[t, issystem]", data.getJSONArray("columns").toString().replace("\"", "").replace(",", ", "));
		assertEquals("sys_users", data.getJSONArray("rows").getJSONObject(0).getString("t"));
		JSONObject meta = data.getJSONObject("columnsmeta").getJSONObject("t");
		assertEquals("sys_object", meta.getString("table_name"));
		assertEquals("表名", meta.getString("column_title"));
		assertEquals("String", meta.getString("fieldtype"));

		SQLiteMemory.runSqlUpdate("create table if not exists yt_cache(name varchar)");
		// The doubled quote stores a'b, and the same escaping in the query's where clause finds
		// it.
		SQLiteMemory.runSqlUpdate("insert into yt_cache values ('a''b')");
		assertEquals("a'b", call(10001601, "{\"datakey\":\"sqliteCache\",\"sql\":\"select name from yt_cache where name='a''b'\"}").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("name"));

		for (String key : KEYS) {
			System.setProperty("db.second." + key, properties.get("db.default." + key));
		}
		// The second data key is usable right after the properties are set.
		assertEquals(1, call(10001601, "{\"datakey\":\"second\",\"sql\":\"select 1 as one\"}").getJSONObject("data").getJSONArray("rows").size());
		// 10003201 returns the column names of each table, keyed by table name, for each of the
		// three data keys.
		assertTrue(call(10003201, "{\"datakey\":\"second\"}").getJSONObject("data").getJSONArray("sys_users").contains("isthirddeveloper"));
		assertTrue(call(10003201, "{\"datakey\":\"default\"}").getJSONObject("data").getJSONArray("sys_object").contains("uniquecolumnname"));
		assertTrue(call(10003201, "{\"datakey\":\"sqliteCache\"}").getJSONObject("data").getJSONArray("apirequestsqllog").contains("errmsg"));

		// An empty sql throws, while a query on a missing table returns code 0 instead of
		// throwing.
		assertEquals("sql不可为空", assertThrows(() -> call(10001601, "{\"sql\":\"\"}")));
		assertEquals(0, call(10001601, "{\"sql\":\"select * from yt_none\"}").getIntValue("code"));
		// The backslash passes through three layers: the JSON text holds four backslashes, parsing
		// leaves two in the SQL, and the SQL literal yields the single one in C:\.
		assertEquals("C:\\", call(10001601, "{\"sql\":\"select 'C:\\\\\\\\' as v\"}").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("v"));
		assertEquals(1, call(10022801, "{\"sql\":\"select * from sys_object where table_name='sys_users'\"}").getJSONArray("data").size());
	}

	/**
	 * Returns the message of the exception the call must throw. JUnit's assertThrows fails the
	 * test if nothing is thrown.
	 */
	private static String assertThrows(org.junit.function.ThrowingRunnable runnable) {
		return org.junit.Assert.assertThrows(Exception.class, runnable).getMessage();
	}

	@Test
	public void sqlTemplets() throws Exception {
		// The new template's id is taken as the largest id in the table. After 10001901 removes
		// it, reading it again reports that no valid template is found.
		assertEquals(1, call(10001801, "{\"templetname\":\"用户\",\"datakey\":\"default\",\"sqlstr\":\"select * from sys_users where name='张三'\"}").getIntValue("code"));
		long id = dbConnect.runSqlQuery("select max(sys_dataquery_sqltempletid) as id from sys_dataquery_sqltemplet").get(0).getLong("id");
		assertEquals("select * from sys_users where name='张三'", call(10001701, "{\"sys_dataquery_sqltempletid\":" + id + "}").getJSONObject("data").getString("sqlstr"));
		call(10001901, "{\"sys_dataquery_sqltempletid\":" + id + "}");
		assertEquals("找不到有效的SQL模板", call(10001701, "{\"sys_dataquery_sqltempletid\":" + id + "}").getString("msg"));
	}

	@Test
	public void tableApps() throws Exception {
		dbConnect.runSqlUpdate("insert into sys_system(systemid,systemname) values (901,'营销系统')");
		dbConnect.runSqlUpdate("insert into sys_systemclient(systemclientid,systemid,systemclientname) values (901,901,'管理端')");
		dbConnect.runSqlUpdate("insert into sys_systemmodule(systemmoduleid,systemclientid,systemmodulename) values (901,901,'订单')");
		// Two apps hang under one system, client and module chain. Both match the filter order,
		// while a quote in the filter matches nothing without failing.
		dbConnect.runSqlUpdate("insert into sys_systemapp(systemappid,systemmoduleid,systemapp,systemappname) values (901,901,'orderlist','订单列表'),(902,901,'orderdetail','订单详情')");
		assertEquals(2, call(10001301, "{\"table_name\":\"sys_users\",\"where\":{\"condition\":\"order\"}}").getJSONArray("data").size());
		assertEquals(0, call(10001301, "{\"table_name\":\"sys_users\",\"where\":{\"condition\":\"it's\"}}").getJSONArray("data").size());
		// Once sys_users is linked to app 901, only 902 still matches 订单 as selectable. The link
		// lists 订单列表, and so does the sys_object list filtered by app orderlist. Removing the link
		// by sys_objectappsid empties the list.
		call(10001401, "{\"table_name\":\"sys_users\",\"systemappid\":901}");
		JSONArray selectable = call(10001301, "{\"table_name\":\"sys_users\",\"where\":{\"condition\":\"订单\"}}").getJSONArray("data");
		assertEquals(1, selectable.size());
		assertEquals("营销系统", selectable.getJSONObject(0).getString("systemname"));
		JSONObject app = call(10001201, "{\"table_name\":\"sys_users\"}").getJSONArray("data").getJSONObject(0);
		assertEquals("订单列表", app.getString("systemappname"));
		assertEquals("订单列表", call(10000101, "{\"where\":{\"app\":\"orderlist\"}}").getJSONArray("data").getJSONObject(0).getJSONArray("apps").getString(0));
		call(10001501, "{\"sys_objectappsid\":" + app.getLongValue("sys_objectappsid") + "}");
		assertTrue(call(10001201, "{\"table_name\":\"sys_users\"}").getJSONArray("data").isEmpty());
	}
}
