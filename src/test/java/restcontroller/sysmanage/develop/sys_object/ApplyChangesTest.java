/*
 * Drives the table-definition APIs through ApiCaller.call to define yt_apply. It then checks that
 * applying pending changes with API 10002001 builds the real table with its indexes, comments,
 * defaults and data-log triggers. The single test goes on to alter and delete columns, add a
 * data-version column and manage indexes by name. Finally it deletes the definition and applies
 * that too. clean drops the table and removes its definition rows, its data log and the seeded
 * user.
 */
package restcontroller.sysmanage.develop.sys_object;

import static common.ApiCaller.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.YosException;
import common.data.db.DBConnect;
import common.parameter.parameter;

public class ApplyChangesTest {
	private static DBConnect dbConnect = new DBConnect();

	@AfterClass
	public static void clean() throws Exception {
		dbConnect.runSqlUpdate("drop table if exists yt_apply");
		dbConnect.runSqlUpdate("delete from sys_objectcols where table_name='yt_apply'");
		dbConnect.runSqlUpdate("delete from sys_object where table_name='yt_apply'");
		dbConnect.runSqlUpdate("delete from sys_datalog where table_name='yt_apply'");
		dbConnect.runSqlUpdate("delete from sys_users where userid=900001");
	}

	/**
	 * Builds the JSON for one yt_apply column with scale 0, title name+"标题" and comment name+"说明".
	 * more is appended raw inside the object, so it must begin with a comma, for example
	 * ",\"uniqued\":true".
	 */
	private static String col(String name, String type, int precision, String more) {
		return "{\"table_name\":\"yt_apply\",\"column_name\":\"" + name + "\",\"column_type\":\"" + type + "\",\"numeric_precision\":" + precision + ",\"numeric_scale\":0,\"column_title\":\"" + name + "标题\",\"column_comment\":\"" + name + "说明\"" + more + "}";
	}

	/**
	 * Returns the distinct index names on yt_apply in name order, as a string like [PRIMARY,
	 * siteid_index]. Grouping collapses the one row per indexed column that STATISTICS holds.
	 */
	private static String indexes() throws Exception {
		return dbConnect.runSqlQuery("select INDEX_NAME from information_schema.STATISTICS where TABLE_SCHEMA=database() and TABLE_NAME='yt_apply' group by INDEX_NAME order by INDEX_NAME").toArrayList("INDEX_NAME").toString();
	}

	@Test
	public void applyTriggersAndIndexes() throws Exception {
		call(10000301, "{\"table_name\":\"yt_apply\",\"table_comment\":\"应用测试\"}");
		call(10000501, col("name", "varchar", 50, ",\"savedatalog\":true,\"column_default\":\"无\""));
		call(10000501, col("code", "varchar", 20, ",\"uniqued\":true,\"is_nullable\":true"));
		call(10000501, col("state", "smallint", 0, ""));
		call(10000501, col("sys_usersid", "bigint", 0, ",\"is_nullable\":true"));
		// remark has quotes in both its default and its comment. The comment is read back from
		// information_schema unchanged further down.
		call(10000501, "{\"table_name\":\"yt_apply\",\"column_name\":\"remark\",\"column_type\":\"varchar\",\"numeric_precision\":50,\"numeric_scale\":0,\"column_default\":\"it's\",\"column_comment\":\"备注'说明\"}");
		// The sys_usersref object with unique column sys_usersid is inserted only if absent. While
		// it exists, the apply is expected to create sys_usersid_index_foreign.
		dbConnect.runSqlUpdate("insert into sys_object(table_name,table_comment,uniquecolumnname,issystem) select 'sys_usersref','引用','sys_usersid',1 from dual where not exists(select * from sys_object where table_name='sys_usersref')");
		// An entry is placed in parameter.tokenlist, and a successful apply is expected to leave
		// the map empty.
		parameter.tokenlist.put("t", 1L);
		assertEquals("1:成功", code(call(10002001, "{\"table_name\":\"yt_apply\"}")));
		assertTrue(parameter.tokenlist.isEmpty());
		dbConnect.runSqlUpdate("delete from sys_object where table_name='sys_usersref'");

		// The unique code column gives code_uindex, siteid and state each get a plain index, and
		// sys_usersid gets the foreign index.
		assertEquals("[code_uindex, PRIMARY, siteid_index, state_index, sys_usersid_index_foreign]", indexes());
		assertEquals("备注'说明", dbConnect.runSqlQuery("select COLUMN_COMMENT from information_schema.`COLUMNS` where TABLE_SCHEMA=database() and TABLE_NAME='yt_apply' and COLUMN_NAME='remark'").get(0).getString("COLUMN_COMMENT"));
		// Three triggers, one per operation, are expected because name has savedatalog set.
		assertEquals("[insert_savedatalog_yt_apply, update_savedatalog_yt_apply, delete_savedatalog_yt_apply]",
				call(10000801, "{\"table_name\":\"yt_apply\"}").getJSONArray("data").stream().map(o -> ((JSONObject) o).getString("trigger_name")).collect(java.util.stream.Collectors.toList()).toString());
		JSONArray indexList = call(10000901, "{\"table_name\":\"yt_apply\"}").getJSONArray("data");
		JSONObject codeIndex = indexList.stream().map(o -> (JSONObject) o).filter(o -> o.getString("name").equals("code_uindex")).findFirst().get();
		assertEquals("code标题", codeIndex.getJSONArray("columns").getJSONObject(0).getString("column_title"));
		assertEquals("无", dbConnect.runSqlQuery("select COLUMN_DEFAULT from information_schema.`COLUMNS` where TABLE_SCHEMA=database() and TABLE_NAME='yt_apply' and COLUMN_NAME='name'").get(0).getString("COLUMN_DEFAULT").replace("'", ""));
		// A second apply with nothing pending returns code 0 instead of re-running.
		assertEquals("0:无可执行的数据库更改", code(call(10002001, "{\"table_name\":\"yt_apply\"}")));

		dbConnect.runSqlUpdate("insert into sys_users(userid,name) values (900001,'张三')");
		dbConnect.runSqlUpdate("insert into yt_apply(yt_applyid,siteid,name,code,state,changeuserid) values (1,'S1','甲','C1',1,900001)");
		dbConnect.runSqlUpdate("update yt_apply set name='乙',state=2 where yt_applyid=1");
		dbConnect.runSqlUpdate("update yt_apply set state=3 where yt_applyid=1");
		// Only changes to name are logged. The insert and the name update each add a row, while
		// the state-only update adds none. newdata holds the logged column plus dataid.
		assertEquals("[insert:{\"name\":\"甲\",\"dataid\":\"1\"}, update:{\"name\":\"乙\",\"dataid\":\"1\"}]", dbConnect.runSqlQuery("select concat(type,':',newdata) as log from sys_datalog where table_name='yt_apply' order by datalogid").toArrayList("log").toString());

		// Widening code to 30 without uniqued and deleting state should drop code_uindex and
		// state_index on the next apply. sys_usersid stays bigint(20).
		call(10000501, col("code", "varchar", 30, ""));
		call(10000601, "{\"table_name\":\"yt_apply\",\"column_name\":\"state\",\"isdelete\":true}");
		assertEquals("1:成功", code(call(10002001, "{\"table_name\":\"yt_apply\"}")));
		assertEquals("[code:varchar(30), sys_usersid:bigint(20)]", dbConnect.runSqlQuery("select concat(COLUMN_NAME,':',COLUMN_TYPE) as c from information_schema.`COLUMNS` where TABLE_SCHEMA=database() and TABLE_NAME='yt_apply' and COLUMN_NAME in ('code','state','sys_usersid') order by COLUMN_NAME").toArrayList("c").toString());
		assertEquals("[PRIMARY, siteid_index, sys_usersid_index_foreign]", indexes());

		// API 10023001 adds yt_apply_dataversion. An update that checks version 1 in its where
		// clause succeeds. Afterwards, writing version 1 directly must fail with a DataVersion
		// conflict.
		assertEquals("1:成功", code(call(10023001, "{\"table_name\":\"yt_apply\"}")));
		dbConnect.runSqlUpdate("update yt_apply set name='丙' where yt_applyid=1 and yt_apply_dataversion=1");
		try {
			dbConnect.runSqlUpdate("update yt_apply set name='丁',yt_apply_dataversion=1 where yt_applyid=1");
			fail();
		} catch (YosException e) {
			assertTrue(e.getMessage().contains("DataVersion conflict"));
		}

		// PRIMARY cannot be dropped, and an existing name or an empty column list is refused. A
		// name containing a hyphen can be created and dropped like any other.
		assertEquals("0:该索引不可删除！", code(call(10022601, "{\"table_name\":\"yt_apply\",\"name\":\"PRIMARY\"}")));
		assertEquals("0:索引已存在！", code(call(10022701, "{\"table_name\":\"yt_apply\",\"name\":\"siteid_index\",\"columns\":[\"siteid\"]}")));
		assertEquals("0:请指定索引字段", code(call(10022701, "{\"table_name\":\"yt_apply\",\"name\":\"name_code\",\"columns\":[]}")));
		assertEquals("1:成功", code(call(10022701, "{\"table_name\":\"yt_apply\",\"name\":\"name_code\",\"columns\":[\"name\",\"code\"]}")));
		assertEquals("1:成功", code(call(10022601, "{\"table_name\":\"yt_apply\",\"name\":\"siteid_index\"}")));
		assertEquals("1:成功", code(call(10022701, "{\"table_name\":\"yt_apply\",\"name\":\"code-name\",\"columns\":[\"code\",\"name\"]}")));
		assertEquals("1:成功", code(call(10022601, "{\"table_name\":\"yt_apply\",\"name\":\"code-name\"}")));
		assertEquals("[name_code, PRIMARY, sys_usersid_index_foreign]", indexes());
		// API 10024501 with empty content is expected to restore the siteid_index dropped above
		// and leave the other indexes alone.
		assertEquals("1:成功", code(call(10024501, "{}")));
		assertEquals("[name_code, PRIMARY, siteid_index, sys_usersid_index_foreign]", indexes());

		// Rows are cleared, the definition is marked deleted and applied, and afterwards neither
		// the table nor its sys_object row remains.
		dbConnect.runSqlUpdate("delete from yt_apply");
		assertEquals("1:成功", code(call(10000401, "{\"table_name\":\"yt_apply\",\"isdelete\":true}")));
		assertEquals("1:成功", code(call(10002001, "{\"table_name\":\"yt_apply\"}")));
		assertTrue(dbConnect.runSqlQuery("select * from information_schema.`TABLES` where TABLE_SCHEMA=database() and TABLE_NAME='yt_apply'").isEmpty());
		assertTrue(dbConnect.runSqlQuery("select * from sys_object where table_name='yt_apply'").isEmpty());
	}

	/**
	 * Formats a response as code:msg, for example 1:成功, so each result is checked with one string
	 * comparison.
	 */
	private static String code(JSONObject result) {
		return result.getIntValue("code") + ":" + result.getString("msg");
	}
}
