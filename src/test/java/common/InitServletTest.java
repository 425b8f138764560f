/*
 * Integration test of InitServlet startup and shutdown. It seeds stale configuration rows,
 * subscribes to the monitoring MQTT topic, and runs init followed by contextDestroyed. It then
 * checks the in-memory API catalogue, the removal of stale database rows, and the status messages
 * that were published. It needs the configured MySQL server and MQTT broker to be reachable.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import common.data.Rows;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.parameter.properties;

public class InitServletTest {
	@Test
	public void initBuildsApiMonitorAndCleansStaleConfig() throws Exception {
		TestDatabase.prepare();
		DBConnect dbConnect = new DBConnect();
		// Row 900001 points at API id 99999999 with the method path "restcontroller.none.none",
		// and row 900002 at API id 10000101 with an empty path; the assertions below expect init
		// to delete only 900001.
		dbConnect.runSqlUpdate("insert into sys_listsortscheme(sys_listsortschemeid,apiid,apiversion,methodpath) values (900001,99999999,1,'restcontroller.none.none'),(900002,10000101,1,'')");
		// Links an app to the same API id 99999999; the test expects init to delete this link.
		dbConnect.runSqlUpdate("insert into sys_apiapps(sys_apiappsid,apiid,apiversion,systemappid) values (900001,99999999,1,1)");
		List<String> messages = new ArrayList<>();
		// Subscribed before init so the messages published during startup are captured; nanoTime
		// in the client id keeps it apart from other clients.
		MqttClient subscriber = new MqttClient(properties.get("mqtt.broker"), "yos_test_" + System.nanoTime(), new MemoryPersistence());
		subscriber.connect();
		subscriber.subscribe(properties.get("mqtt.topic"), (topic, message) -> messages.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

		InitServlet initServlet = new InitServlet();
		initServlet.init(null);
		initServlet.contextDestroyed(null);

		// init is expected to fill the SQLite apimethod and apiclass tables, with queryObjectList
		// mapped to API id 10000101, version 1.
		Rows rows = SQLiteMemory.runSqlQuery("select classname,method,apiid,apiversion from apimethod where classname='sysmanage.develop.sys_object.sys_object' and method='queryObjectList'");
		assertEquals(1, rows.size());
		assertEquals(10000101L, rows.get(0).getLong("apiid"));
		assertEquals(1, rows.get(0).getInteger("apiversion"));
		assertTrue(SQLiteMemory.runSqlQuery("select * from apiclass where classname='sysmanage.develop.sys_object.sys_object'").isNotEmpty());
		// The apostrophe in this title checks that quotes survive the insert into SQLite.
		assertEquals("清除缓存's测试", SQLiteMemory.runSqlQuery("select title from apimethod where method='clean'").get(0).getString("title"));
		// These queries only prove that the tables exist; a missing table throws.
		for (String table : new String[] { "apirequestlog", "apirequestsqllog" }) {
			SQLiteMemory.runSqlQuery("select * from " + table);
		}
		assertEquals("[900002]", dbConnect.runSqlQuery("select sys_listsortschemeid from sys_listsortscheme where sys_listsortschemeid>900000").toArrayList("sys_listsortschemeid").toString());
		assertTrue(dbConnect.runSqlQuery("select * from sys_apiapps where sys_apiappsid=900001").isEmpty());
		// Removes the surviving seed row so the shared test database is left as it was found.
		dbConnect.runSqlUpdate("delete from sys_listsortscheme where sys_listsortschemeid=900002");

		// Gives the heartbeat and shutdown messages, which arrive on the subscriber's callback
		// thread, time to be delivered before disconnecting.
		Thread.sleep(1000);
		subscriber.disconnect();
		assertTrue(messages.toString(), messages.contains("正在加载...") && messages.contains("启动完成!") && messages.contains("心跳") && messages.contains("正在关闭！"));
	}
}
