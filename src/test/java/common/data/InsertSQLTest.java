/*
 * Integration tests of InsertSQL against a scratch table yt_insert. They cover explicit values,
 * defaults filled from a controller, conditional inserts, copying with field mappings and quoting
 * of special characters. They also check YOSAPI lookups by name, id, version and class. The table
 * is created before the tests, and clean drops it along with its rows in sys_object and
 * sys_objectcols.
 */
package common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.TestDatabase;
import common.YosException;
import common.api.YOSAPI;
import common.data.db.DBConnect;
import common.data.db.initialization.DBInitialization;
import restcontroller.R;

public class InsertSQLTest {
	/**
	 * Shared by every test in the class, so its SQL log keeps growing across them.
	 */
	private static DBConnect dbConnect = new DBConnect();

	@BeforeClass
	public static void prepare() throws Exception {
		TestDatabase.prepare();
		dbConnect.runSqlUpdate("create table yt_insert(yt_insertid bigint primary key,siteid varchar(50),name varchar(50),code varchar(50),flag tinyint,d date,dt datetime,"
				+ "createuserid bigint,createby varchar(50),createdate datetime,changeuserid bigint,changeby varchar(50),changedate datetime,yt_insert_dataversion int default 1)");
		// Rerun once the table exists so that, as its description says, the table gets registered
		// in sys_object and sys_objectcols.
		DBInitialization.SchemaInit();
	}

	@AfterClass
	public static void clean() throws Exception {
		dbConnect.runSqlUpdate("drop table yt_insert");
		dbConnect.runSqlUpdate("delete from sys_objectcols where table_name='yt_insert'");
		dbConnect.runSqlUpdate("delete from sys_object where table_name='yt_insert'");
	}

	@Test
	public void insertWithValuesDefaultsAndCopies() throws Exception {
		InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "yt_insert");
		// The explicit id 0 is expected to be replaced, because the test asserts the resulting id
		// is above 0. The Calendar for d is expected back as a date only.
		insertSQL.setValue("yt_insertid", 0L).setValue("name", "甲").setValue("flag", true).setValue("d", new GregorianCalendar(2026, 0, 2, 3, 4, 5));
		insertSQL.setValue("dt", new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime()).setValue("yt_insert_dataversion", 9).setDateValue("changedate");
		assertEquals(1, insertSQL.insert());
		long id = insertSQL.getUniqueid();
		assertTrue(id > 0);
		Row row = insertSQL.getRow();
		// Expected results: true is stored as 1, d keeps only the date, dt keeps whole seconds,
		// the explicit dataversion 9 is not kept and reads 1, and createby is empty because no
		// controller user was given.
		assertEquals("甲|1|2026-01-02|2026-01-02 03:04:05|1|", row.getString("name") + "|" + row.getString("flag") + "|" + row.getString("d") + "|" + row.getString("dt") + "|" + row.getString("yt_insert_dataversion") + "|" + row.getString("createby"));
		assertTrue(!row.getString("createdate").equals("") && !row.getString("changedate").equals(""));

		Controller controller = new Controller(JSONObject.parseObject("{\"name\":\"乙\",\"code\":\"C2\"}"));
		controller.userid = 11;
		controller.username = "王五";
		controller.siteid = "S2";
		// The one-argument setValue takes the value from the controller's content. The key "none"
		// is in neither the content nor the table, and the insert is still expected to succeed.
		InsertSQL byController = new InsertSQL(controller, "yt_insert").setValue("name").setValue("none");
		// $code$ is expected to become the content's code C2; no row has C2 yet, so this insert
		// takes place.
		byController.setWhere("not exists(select * from yt_insert where code=$code$)");
		byController.insert();
		Row row2 = byController.getRow();
		assertEquals("乙|11|王五|S2|11|王五", row2.getString("name") + "|" + row2.getString("createuserid") + "|" + row2.getString("createby") + "|" + row2.getString("siteid") + "|" + row2.getString("changeuserid") + "|" + row2.getString("changeby"));
		// Giving that row code C2 makes the same not-exists condition false, so the next insert is
		// expected to affect 0 rows.
		dbConnect.runSqlUpdate("update yt_insert set code='C2' where yt_insertid=" + byController.getUniqueid());
		InsertSQL skipped = new InsertSQL(controller, "yt_insert");
		assertEquals(0, skipped.setValue("name", "丙").setWhere("not exists(select * from yt_insert where code=$code$)").insert());

		// The copy is expected to take name and siteid from the source row, leave code and
		// createby empty, and receive a new id.
		InsertSQL copy = SQLFactory.createInsertSQL(dbConnect, "yt_insert").copy(byController.getUniqueid(), "code");
		copy.insert();
		Row copied = copy.getRow();
		assertNotEquals(byController.getUniqueid(), copy.getUniqueid());
		assertEquals("乙||S2|", copied.getString("name") + "|" + copied.getString("code") + "|" + copied.getString("siteid") + "|" + copied.getString("createby"));
		// "name:code" is expected to copy the source's name into code, so code reads the first
		// row's name. flag is copied directly, while the unknown keys "nothing" and "other" are
		// expected to be ignored.
		InsertSQL mapped = SQLFactory.createInsertSQL(dbConnect, "yt_insert").copy("yt_insert", id, "name:code", "flag", "nothing");
		Row row3 = new Row();
		row3.put("siteid", "S3");
		row3.put("nothing", "x");
		mapped.addRowValue(row3).addJSONValue(JSONObject.parseObject("{\"dt\":\"2026-05-06 07:08:09\",\"other\":1}")).insert();
		Row mappedRow = mapped.getRow();
		assertEquals("甲|1|S3|2026-05-06 07:08:09", mappedRow.getString("code") + "|" + mappedRow.getString("flag") + "|" + mappedRow.getString("siteid") + "|" + mappedRow.getString("dt"));
	}

	@Test
	public void quotedValuesAndStringIds() throws Exception {
		// The Java literal gives the content name O'Neil C:\, with a single quote and a trailing
		// backslash that must both survive SQL quoting.
		Controller controller = new Controller(JSONObject.parseObject("{\"name\":\"O'Neil C:\\\\\"}"));
		// The id is given as the string "900" and is expected back as the number 900.
		InsertSQL insertSQL = new InsertSQL(controller, "yt_insert").setValue("yt_insertid", "900").setValue("name");
		insertSQL.insert();
		assertEquals(900L, insertSQL.getUniqueid());
		assertEquals("O'Neil C:\\", insertSQL.getRow().getString("name"));
		SQLFactory.createUpdateSQL(dbConnect, "yt_insert").setValue("code", "it's").setUniqueid(900).update();
		assertEquals("it's", dbConnect.runSqlQuery("select code from yt_insert where yt_insertid=900").get(0).getString("code"));
	}

	@Test
	public void getApiLookups() throws Exception {
		YOSAPI byName = YOSAPI.getApi("restcontroller.sysmanage.develop.sys_object.sys_object", "queryObjectList");
		assertEquals(10000101L, byName.getId());
		assertEquals(byName, YOSAPI.getApi(10000101, 1));
		// Version 0 is expected to resolve to the same API as version 1.
		assertEquals(byName, YOSAPI.getApi(10000101, 0));
		assertEquals(byName, YOSAPI.getApi(R.ID10000101.v1.class));
		// A class that is not an API is expected to give null rather than throw.
		assertEquals(null, YOSAPI.getApi(R.class));
		assertEquals("找不到ID为1的接口", message(() -> YOSAPI.getApi(1, 1)));
		assertEquals("找不到ID为10000101version为2的接口", message(() -> YOSAPI.getApi(10000101, 2)));
		assertEquals("找不到restcontroller.x的y接口", message(() -> YOSAPI.getApi("restcontroller.x", "y")));
	}

	/**
	 * Runs the call, requires it to throw YosException, and returns that exception's message.
	 */
	private static String message(org.junit.function.ThrowingRunnable runnable) {
		return org.junit.Assert.assertThrows(YosException.class, runnable).getMessage();
	}
}
