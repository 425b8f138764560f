/*
 * Exercises the YOSAPI request pipeline against the test database: token lookup with the optional
 * session check, request validation, per-user response caching with annotation-driven cleanup, CSV
 * and XLSX export to an OBS endpoint, and request logging. prepare runs TestDatabase.prepare and
 * InitServlet init, then seeds two users and their access tokens. clean removes those rows, resets
 * system_sessionidcheck and clears the websocket clients. Private YOSAPI methods are reached by
 * name through invoke. The tests share the seeded rows and global parameter state, so prepare must
 * run first.
 */
package restcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.InitServlet;
import common.TestDatabase;
import common.YosException;
import common.annotation.API;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.api.YOSAPI;
import common.api.YOSAPI.YosRequest;
import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.DataPool;
import common.data.db.SQLiteMemory;
import common.parameter.parameter;
import restcontroller.sysmanage.develop.sys_object.sys_object;

public class RequestPipelineTest {
	/**
	 * Shared connection for setup, cleanup and direct assertions. It is static because the JUnit
	 * class-level hooks are static.
	 */
	private static DBConnect dbConnect = new DBConnect();

	/**
	 * A Controller whose clean method carries a CACHEING_CLEAN annotation naming
	 * sys_object.queryTableFieldsByDataKey, table sys_users and app orderlist.
	 * responseCacheAndCacheClean builds a YOSAPI from it to run cacheingclean.
	 */
	public static class CacheCleanApi extends Controller {
		public CacheCleanApi(JSONObject content) throws YosException {
			super(content);
		}

		@CACHEING_CLEAN(cms = @cm(clazz = sys_object.class, method = "queryTableFieldsByDataKey"), tablename = "sys_users", systemapp = "orderlist")
		@API(title = "清除缓存's测试")
		public String clean() {
			return getSucReturnObject().toString();
		}
	}

	@BeforeClass
	public static void prepare() throws Exception {
		TestDatabase.prepare();
		new InitServlet().init(null);
		// User 900101 is in department 7, and 900102 is flagged isthirddeveloper. Token tk1 with
		// session s1 belongs to site user 5001 and tk2 with s2 to 5002, both on site S1.
		dbConnect.runSqlUpdate("insert into sys_users(userid,name,departmentid,isthirddeveloper) values (900101,'李四',7,0),(900102,'王五',0,1)");
		dbConnect.runSqlUpdate("insert into sys_useraccesstoken(sys_useraccesstokenid,accesstoken,sessionid,usersiteid,userid,siteid) values (1,'tk1','s1',5001,900101,'S1'),(2,'tk2','s2',5002,900102,'S1')");
	}

	@AfterClass
	public static void clean() throws Exception {
		// The first entry carries its own where clause, so only the users above 900000 are
		// removed, while the other three tables are emptied entirely.
		for (String table : new String[] { "sys_users where userid>900000", "sys_useraccesstoken", "sys_userrequestlog", "sys_apiapps" }) {
			dbConnect.runSqlUpdate("delete from " + table);
		}
		// Turns off the session check that loginStateAndValidation switches on, in case that test
		// stopped before its own reset.
		dbConnect.runSqlUpdate("update sys_parameter set value='false' where parameter='system_sessionidcheck'");
		parameter.websocketClients.clear();
	}

	/**
	 * Takes the first method declared on YOSAPI with a matching name, whatever its parameter
	 * types, so an overloaded name resolves to whichever one reflection lists first. Exceptions
	 * thrown by the target are unwrapped from InvocationTargetException so callers can catch
	 * YosException directly. When no name matches, NoSuchMethodException is thrown.
	 */
	private static Object invoke(YOSAPI yosapi, String name, Object... args) throws Exception {
		for (Method method : YOSAPI.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				try {
					return method.invoke(yosapi, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getTargetException();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static YosRequest request(String token, String session) {
		// Content is an ordered JSONObject, and the request key is "rk" plus the token. For tk1
		// that gives rktk1, which requestLogs later matches with like 'rktk1%'.
		return new YosRequest().setAccesstoken(token).setRequestsessionid(session).setContent(new JSONObject(true)).setRequestKey("rk" + token);
	}

	@Test
	public void loginStateAndValidation() throws Exception {
		YOSAPI yosapi = YOSAPI.getApi(10000101, 0);
		YosRequest request = request("tk1", "s1");
		// A known token fills the request's user row and usersiteid. setYosapi then carries these
		// into the controller's userid, departmentid and siteid.
		assertTrue((Boolean) invoke(yosapi, "istokeninuserlist", request));
		assertEquals("李四", request.getUserRow().getString("name"));
		assertEquals(5001L, request.getUsersiteid());
		Controller controller = new Controller(new JSONObject());
		controller.setYosapi(yosapi, request);
		assertEquals(900101L, controller.userid);
		assertEquals(7L, controller.departmentid);
		assertEquals("S1", controller.siteid);
		// An unknown token is rejected whatever its session.
		assertFalse((Boolean) invoke(yosapi, "istokeninuserlist", request("tk9", "s1")));
		// With system_sessionidcheck on, the token must also match its stored session: tk2 with s1
		// fails while tk2 with s2 passes.
		dbConnect.runSqlUpdate("update sys_parameter set value='true' where parameter='system_sessionidcheck'");
		assertFalse((Boolean) invoke(yosapi, "istokeninuserlist", request("tk2", "s1")));
		assertTrue((Boolean) invoke(yosapi, "istokeninuserlist", request("tk2", "s2")));
		dbConnect.runSqlUpdate("update sys_parameter set value='false' where parameter='system_sessionidcheck'");
		assertTrue(request("tk2", "s2").getUserRow().getBoolean("isthirddeveloper"));
		try {
			// The seeded user is expected to fail request_validate with the unauthorised-system
			// message.
			invoke(yosapi, "request_validate", request);
			throw new AssertionError();
		} catch (YosException e) {
			assertEquals("系统未授权", e.getMessage());
		}
		// The default interval is 1000. Setting version 1 of API 10000101 to 5000 changes what
		// this same instance reports.
		assertEquals(1000, yosapi.getApiIntervaltime());
		YOSAPI.setApiIntervaltime(10000101, 1, 5000);
		assertEquals(5000, yosapi.getApiIntervaltime());
		YOSAPI.setApiIntervaltime(10000101, 1, -1);
	}

	@Test
	public void responseCacheAndCacheClean() throws Exception {
		invoke(YOSAPI.getApi(10000101, 0), "istokeninuserlist", request("tk1", "s1"));
		YosRequest request = request("tk1", "s1");
		request.setClasspath(sys_object.class.getName());
		request.setMethodname("queryTableFieldsByDataKey");
		request.getContent().put("datakey", "default");
		// The entry is stored before accesstoken and nocache are added to the content, yet the
		// lookup still finds it. Those two keys therefore do not affect the cache key. The tk2
		// request with identical content gets nothing, so entries are per user, and
		// DataPool.remove for user 900101 clears this one.
		DataPool.put(request, "缓存", 60);
		request.getContent().put("accesstoken", "tk1");
		request.getContent().put("nocache", true);
		assertEquals("缓存", DataPool.get(request));
		YosRequest other = request("tk2", "s2");
		other.setClasspath(request.getClasspath());
		other.setMethodname(request.getMethodname());
		other.setContent(request.getContent());
		assertNull(DataPool.get(other));
		DataPool.remove(900101L, request.getClasspath(), request.getMethodname());
		assertNull(DataPool.get(request));

		DataPool.put(request, "缓存", 60);
		// The cache is seeded again, then cacheingclean on the annotated API must clear it. The
		// half-second pauses give each clean time to complete before checking.
		YOSAPI cleanApi = YOSAPI.getApi(CacheCleanApi.class.getName(), "clean");
		invoke(cleanApi, "cacheingclean", request("tk1", "s1"));
		Thread.sleep(500);
		assertNull(DataPool.get(request));
		invoke(cleanApi, "cacheingclean", request("tk1", "s1"));
		Thread.sleep(500);
		// Each of the two cleans is expected to run one query that joins sys_apiapps as t2 on the
		// clean API's own connection.
		assertEquals(2, cleanApi.dbConnect.getSQLLog().stream().filter(log -> log.getSQL().contains("sys_apiapps t2")).count());
	}

	@Test
	public void exportToObs() throws Exception {
		File dir = new File("target/obs-test");
		// Starts a separate Java process from a source file, passing port 9901 and the output
		// directory. The loop probes the port up to 100 times, 200 ms apart (about 20 seconds),
		// stopping once a socket connects or the process exits.
		Process obs = new ProcessBuilder("java", "stubs/ObsStandIn.java", "9901", dir.getPath()).inheritIO().start();
		// obs.endpoint directs the uploads to that process. The finally block destroys the process
		// and clears the property.
		System.setProperty("obs.endpoint", "http://127.0.0.1:9901");
		try {
			for (int i = 0; i < 100 && obs.isAlive(); i++) {
				try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 9901)) {
					break;
				} catch (java.io.IOException e) {
					Thread.sleep(200);
				}
			}
			JSONArray fields = JSONArray.parseArray("[{\"fieldname\":\"name\",\"title\":\"名称\"},{\"fieldname\":\"amount\",\"title\":\"金额\"}]");
			JSONArray data = JSONArray.parseArray("[{\"name\":\"甲,乙\",\"amount\":1.5},{\"name\":\"丙\",\"amount\":2}]");
			Rows csv = new Controller(new JSONObject()).uploadCSVToObs("导出", fields, data);
			assertEquals("导出.csv", csv.get(0).getString("document"));
			try (InputStream in = new URL(csv.get(0).getString("url")).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				// useDelimiter("\\A") reads the whole stream as one token. The expected CSV starts
				// with a UTF-8 BOM, uses the titles as header and CRLF between rows, quotes the
				// value containing a comma, and has no trailing line break.
				assertEquals("\uFEFF名称,金额\r\n\"甲,乙\",1.5\r\n丙,2", scanner.useDelimiter("\\A").next());
			}
			Rows xlsx = new Controller(new JSONObject()).uploadEasyExcelToObs("导出", "Sheet1", fields, data);
			try (InputStream in = new URL(xlsx.get(0).getString("url")).openStream()) {
				// headRowNumber(0) returns the title row as data, so three rows come back, each
				// keyed by column index.
				List<Map<Integer, String>> rows = EasyExcel.read(in).headRowNumber(0).sheet("Sheet1").doReadSync();
				assertEquals("[{0=名称, 1=金额}, {0=甲,乙, 1=1.5}, {0=丙, 1=2}]", rows.toString());
			}
		} finally {
			obs.destroy();
			System.clearProperty("obs.endpoint");
		}
	}

	@Test
	public void requestLogs() throws Exception {
		// Version 1 of API 10000101 is used, and system app 901 is set so that a sys_apiapps row
		// for it can be checked afterwards.
		YOSAPI yosapi = YOSAPI.getApi(10000101, 1);
		YosRequest request = request("tk1", "s1").setSystemappId(901);
		invoke(yosapi, "istokeninuserlist", request);
		request.setClasspath(yosapi.getClazz().getName());
		request.setMethodname(yosapi.getMethod().getName());
		Controller controller = new Controller(new JSONObject());
		// One successful and one failing query on the controller's connection should give its SQL
		// log one row of each kind. The YosException from the missing table is ignored.
		controller.dbConnect.runSqlQuery("select 1");
		try {
			controller.dbConnect.runSqlQuery("select * from yt_none");
		} catch (YosException e) {
		}
		List<String> pushed = new ArrayList<>();
		// The proxy Session answers getBasicRemote with a proxy remote that records the first
		// argument of every call, so websocket pushes can be read from pushed.
		RemoteEndpoint.Basic remote = (RemoteEndpoint.Basic) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { RemoteEndpoint.Basic.class }, (p, m, a) -> pushed.add((String) a[0]));
		parameter.websocketClients.add((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Session.class }, (p, m, a) -> m.getName().equals("getBasicRemote") ? remote : null));

		// After a 1.5-second wait, expect the following. The SQLite log holds the user's name in
		// usermsg. The SQL log sorted by success puts select 1 first and the failure, whose errmsg
		// contains a quote, second. The method's request count is 1. One sys_apiapps row and one
		// sys_userrequestlog row for today exist. The first push has type requestcount_today.
		invoke(yosapi, "saveRequestLog", request, controller, false, System.currentTimeMillis());
		invoke(yosapi, "createUserRequestLog", request);
		Thread.sleep(1500);
		assertEquals("李四", JSONObject.parseObject(SQLiteMemory.runSqlQuery("select usermsg from apirequestlog where requestlogid like 'rktk1%'").get(0).getString("usermsg")).getString("name"));
		Rows sqllog = SQLiteMemory.runSqlQuery("select * from apirequestsqllog where requestlogid like 'rktk1%' order by success desc");
		assertEquals("select 1", sqllog.get(0).getString("sql"));
		assertTrue(sqllog.get(1).getString("errmsg").contains("'"));
		assertEquals(1, SQLiteMemory.runSqlQuery("select max(requesttimes) as n from apimethod where method='queryObjectList'").get(0).getInteger("n"));
		assertEquals(1, dbConnect.runSqlQuery("select * from sys_apiapps where systemappid=901 and apiid=10000101").size());
		assertEquals(1, dbConnect.runSqlQuery("select * from sys_userrequestlog where usersiteid=5001 and `date`=curdate()").size());
		assertEquals("requestcount_today", JSONObject.parseObject(pushed.get(0)).getString("type"));
	}
}
