/*
 * Covers the table and column definition APIs that write sys_object and sys_objectcols. The cases
 * are creating yt_order and yt_orderitem, adding columns, listing and filtering tables and
 * columns, sort schemes, status and comment updates, deletion, and the error messages for bad
 * names, system tables and reserved columns. Results are compared as code:msg strings built by
 * msg.
 */
package restcontroller.sysmanage.develop.sys_object;

import static common.ApiCaller.call;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import common.data.Rows;
import common.data.db.DBConnect;

public class sys_objectTest {
	private static DBConnect dbConnect = new DBConnect();

	@AfterClass
	public static void clean() throws Exception {
		// The escaped underscore makes LIKE match a literal yt_ prefix rather than any single
		// character.
		dbConnect.runSqlUpdate("delete from sys_objectcols where table_name like 'yt\\_%'");
		dbConnect.runSqlUpdate("delete from sys_object where table_name like 'yt\\_%'");
	}

	private static String msg(JSONObject result) {
		return result.getIntValue("code") + ":" + result.getString("msg");
	}

	@Test
	public void tableAndColumnDefinitions() throws Exception {
		// yt_order gets its id, siteid and six create/change audit columns. With isasync set,
		// yt_orderitem gets only its id and siteid.
		assertEquals("1:成功", msg(call(10000301, "{\"table_name\":\"yt_order\",\"table_comment\":\"订单\",\"sequence\":1}")));
		assertEquals("1:成功", msg(call(10000301, "{\"table_name\":\"yt_orderitem\",\"table_comment\":\"订单明细\",\"isasync\":true}")));
		Rows cols = dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='yt_order' order by sequence");
		assertEquals("[yt_orderid, siteid, createuserid, createby, createdate, changeuserid, changeby, changedate]", cols.toArrayList("column_name").toString());
		assertEquals("[yt_orderitemid, siteid]", dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='yt_orderitem' order by sequence").toArrayList("column_name").toString());
		assertEquals("1:成功", msg(call(10000501, "{\"table_name\":\"yt_order\",\"column_name\":\"amount\",\"column_type\":\"decimal\",\"numeric_precision\":16,\"numeric_scale\":2,\"column_title\":\"金额\",\"column_comment\":\"金额\",\"savedatalog\":true}")));
		assertEquals("1:成功", msg(call(10000501, "{\"table_name\":\"yt_order\",\"column_name\":\"remarks\",\"column_type\":\"varchar\",\"numeric_precision\":200,\"numeric_scale\":0,\"column_title\":\"备注\",\"column_comment\":\"备注'说明\"}")));

		// pageSize 1 limits the page to one row even though both yt_ tables match yt_order. A
		// quote in the condition matches nothing without failing.
		JSONObject list = call(10000101, "{\"where\":{\"condition\":\"yt_order\"},\"pageSize\":1}");
		assertEquals(1, list.getJSONArray("data").size());
		assertEquals(0, call(10000101, "{\"where\":{\"condition\":\"it's\"}}").getJSONArray("data").size());
		// A sort scheme for API 10000101 version 1 ordering by table_name descending puts
		// yt_orderitem first. Both rows are removed so later calls keep the default order.
		dbConnect.runSqlUpdate("insert into sys_listsortscheme(sys_listsortschemeid,apiid,apiversion) values (800001,10000101,1)");
		dbConnect.runSqlUpdate("insert into sys_listsortschememx(sys_listsortschememxid,sys_listsortschemeid,fieldname,sorttype,sequence) values (800001,800001,'table_name','desc',1)");
		assertEquals("yt_orderitem", call(10000101, "{\"where\":{\"condition\":\"yt_order\"}}").getJSONArray("data").getJSONObject(0).getString("table_name"));
		dbConnect.runSqlUpdate("delete from sys_listsortschememx where sys_listsortschemeid=800001");
		dbConnect.runSqlUpdate("delete from sys_listsortscheme where sys_listsortschemeid=800001");
		JSONObject table = call(10000101, "{\"where\":{\"condition\":\"yt_orderitem\",\"issystem\":\"0\"}}").getJSONArray("data").getJSONObject(0);
		assertEquals("订单明细", table.getString("table_comment"));
		// yt_orderitem, with no savedatalog column, reports 0. The table found through the 金额
		// column title reports 1.
		assertEquals(0, table.getIntValue("savedatalog"));
		assertEquals(1, call(10000101, "{\"where\":{\"fieldname\":\"金额\"}}").getJSONArray("data").getJSONObject(0).getIntValue("savedatalog"));
		JSONObject colList = call(10000201, "{\"table_name\":\"yt_order\",\"where\":{\"condition\":\"说明\"}}");
		assertEquals("备注'说明", colList.getJSONArray("data").getJSONObject(0).getString("column_comment"));
		// This condition arrives with a backslash before the quote and still matches the single
		// remarks comment.
		assertEquals(1, call(10000201, "{\"table_name\":\"yt_order\",\"where\":{\"condition\":\"\\\\'说明\"}}").getJSONArray("data").size());
		// 10000701 lists candidate columns for yt_orderitem. Filtering on yt_order yields 9, and
		// filtering on the quoted comment yields exactly one.
		JSONObject forAdd = call(10000701, "{\"table_name\":\"yt_orderitem\",\"where\":{\"condition\":\"yt_order\"}}");
		assertEquals(9, forAdd.getJSONArray("data").size());
		assertEquals(1, call(10000701, "{\"table_name\":\"yt_orderitem\",\"where\":{\"condition\":\"备注'说明\"}}").getJSONArray("data").size());

		// After status is cleared, editing the table sets it to C. A comment ending in a backslash
		// is stored unchanged.
		dbConnect.runSqlUpdate("update sys_object set status=null where table_name='yt_order'");
		assertEquals("1:成功", msg(call(10000301, "{\"table_name\":\"yt_order\",\"table_comment\":\"销售订单\"}")));
		assertEquals("C", dbConnect.runSqlQuery("select status from sys_object where table_name='yt_order'").get(0).getString("status"));
		assertEquals("1:成功", msg(call(10000301, "{\"table_name\":\"yt_order\",\"table_comment\":\"订单C:\\\\\"}")));
		assertEquals("订单C:\\", dbConnect.runSqlQuery("select table_comment from sys_object where table_name='yt_order'").get(0).getString("table_comment"));

		// Deleting a column and a table with isdelete removes their sys_objectcols rows at once.
		// 10016801 reports that the feature is disabled.
		assertEquals("1:成功", msg(call(10000601, "{\"table_name\":\"yt_order\",\"column_name\":\"remarks\",\"isdelete\":true}")));
		assertEquals("1:成功", msg(call(10000401, "{\"table_name\":\"yt_orderitem\",\"isdelete\":true}")));
		assertEquals(0, dbConnect.runSqlQuery("select * from sys_objectcols where table_name='yt_orderitem' or (table_name='yt_order' and column_name='remarks')").size());
		assertEquals("0:功能已停用", msg(call(10016801, "{}")));
	}

	@Test
	public void definitionErrors() throws Exception {
		// yt_err exists, so the column checks below fail on their own rules rather than on a
		// missing table, as yt_none does.
		call(10000301, "{\"table_name\":\"yt_err\",\"table_comment\":\"错误\",\"isasync\":true}");
		assertEquals("0:表名必须以小写英文字母开头", msg(call(10000301, "{\"table_name\":\"1abc\",\"table_comment\":\"x\"}")));
		assertEquals("0:表名必须为小写英文字母或英文数字组合", msg(call(10000301, "{\"table_name\":\"yt-abc\",\"table_comment\":\"x\"}")));
		assertEquals("0:数据表描述不可为空", msg(call(10000301, "{\"table_name\":\"yt_abc\",\"table_comment\":\"\"}")));
		assertEquals("0:系统表不可修改！", msg(call(10000301, "{\"table_name\":\"sys_users\",\"table_comment\":\"x\"}")));
		// A shared int(10,0) type fragment appended after each column name.
		String col = ",\"column_type\":\"int\",\"numeric_precision\":10,\"numeric_scale\":0";
		assertEquals("0:字段名称为英文字母或英文数字组合", msg(call(10000501, "{\"table_name\":\"yt_err\",\"column_name\":\"a-b\"" + col + "}")));
		assertEquals("0:字段名称必须以英文字母开头", msg(call(10000501, "{\"table_name\":\"yt_err\",\"column_name\":\"1a\"" + col + "}")));
		assertEquals("0:系统表不可修改！", msg(call(10000501, "{\"table_name\":\"sys_users\",\"column_name\":\"a\"" + col + "}")));
		// The id column and yt_err_dataversion are reserved. savedatalog is refused because yt_err
		// has no changeuserid column.
		assertEquals("0:表ID字段不可修改", msg(call(10000501, "{\"table_name\":\"yt_err\",\"column_name\":\"yt_errid\"" + col + "}")));
		assertEquals("0:数据版本号字段不可修改", msg(call(10000501, "{\"table_name\":\"yt_err\",\"column_name\":\"yt_err_dataversion\"" + col + "}")));
		assertEquals("0:添加changeuserid后才可开启数据日志", msg(call(10000501, "{\"table_name\":\"yt_err\",\"column_name\":\"a\",\"savedatalog\":true" + col + "}")));
		assertEquals("0:yt_none表不存在！", msg(call(10000501, "{\"table_name\":\"yt_none\",\"column_name\":\"a\"" + col + "}")));
		assertEquals("0:表ID字段不可删除", msg(call(10000601, "{\"table_name\":\"yt_err\",\"column_name\":\"yt_errid\"}")));
		assertEquals("0:系统表不可删除！", msg(call(10000401, "{\"table_name\":\"sys_users\"}")));
		// Forcing status C blocks both table deletion and adding the data-version column, each
		// with its own message.
		dbConnect.runSqlUpdate("update sys_object set status='C' where table_name='yt_err'");
		assertEquals("0:当前状态不可删除！", msg(call(10000401, "{\"table_name\":\"yt_err\",\"isdelete\":true}")));
		assertEquals("0:当前表状态下不可添加数据版本号字段，请先进行应用配置更改", msg(call(10023001, "{\"table_name\":\"yt_err\"}")));
	}
}
