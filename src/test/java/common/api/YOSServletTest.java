package common.api;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import common.TestDatabase;

public class YOSServletTest {
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		TestDatabase.prepare();
		// Port 0 lets the system pick a free port; server.getURI reports the port actually used.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(YOSServlet.class, "/rest/*");
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private JSONObject post(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getURI() + "rest/").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The token travels as a request header; the body carries only id, version and content.
		connection.setRequestProperty("accesstoken", "token");
		try (OutputStream outputStream = connection.getOutputStream()) {
			outputStream.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			return JSONObject.parseObject(scanner.useDelimiter("\\A").next());
		}
	}

	@Test
	public void answersLicenceRefusalAndUnknownId() throws Exception {
		JSONObject refused = post("{\"id\":10000101,\"version\":1,\"content\":{}}");
		assertEquals(0, refused.getIntValue("code"));
		assertEquals("系统未授权", refused.getString("msg"));
		JSONObject debugRefused = post("{\"classname\":\"sysmanage.develop.sys_object.sys_object\",\"method\":\"queryObjectList\",\"content\":{}}");
		assertEquals("系统未授权", debugRefused.getString("msg"));
		// For id 123 the test expects the not-found message rather than the license refusal.
		assertEquals("找不到ID为123的接口", post("{\"id\":123,\"version\":1,\"content\":{}}").getString("msg"));
	}
}
