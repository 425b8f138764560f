/*
 * Keeps every open WebSocket session at /socket in the shared parameter.websocketClients
 * collection, adding it on open and removing it on close. The static sendData can then push one
 * JSON message to whatever sessions are registered when it runs.
 */
package beans.socket;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import com.alibaba.fastjson.JSONObject;

import common.YosLogger;
import common.parameter.parameter;

/**
 * websocket服务端
 */
@ServerEndpoint("/socket")
public class Socket implements YosLogger {
	@OnOpen
	public void onOpen(Session session) {
		parameter.websocketClients.add(session);
	}

	@OnClose
	public void onClose(Session session) {
		parameter.websocketClients.remove(session);
	}

	/**
	 * 向所有客户端发送数据
	 */
	public static void sendData(String type, JSONObject data) {
		JSONObject object = new JSONObject(true);
		object.put("type", type);
		object.put("data", data);
		for (Session session : parameter.websocketClients) {
			// Sends are tried one session at a time; a failure is logged and the loop moves on to
			// the rest.
			try {
				session.getBasicRemote().sendText(object.toJSONString());
			} catch (Exception e) {
				logger.error("websocket发送失败：" + e.getMessage());
			}
		}
	}
}
