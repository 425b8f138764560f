package common.parameter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.Session;

import common.data.Row;

/**
 * 内存中的运行参数
 */
public class parameter {
	/**
	 * accesstoken,usersiteid
	 */
	public static HashMap<String, Long> tokenlist = new HashMap<>();
	/**
	 * accesstoken,sessionid
	 */
	public static HashMap<String, String> tokenSessionidlist = new HashMap<>();
	/**
	 * usersiteid,用户信息
	 */
	public static HashMap<Long, Row> usersiteIdList = new HashMap<>();
	/**
	 * 接口,accesstoken,下次允许请求的时间
	 */
	public static HashMap<Method, Map<String, Long>> APIIntervaltimeCheck = new HashMap<>();
	/**
	 * websocket客户端
	 */
	public static CopyOnWriteArrayList<Session> websocketClients = new CopyOnWriteArrayList<>();
}
