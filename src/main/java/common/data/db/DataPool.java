/*
 * Caches API results in one concurrent map for the whole process. The key is built from the access
 * token, class path, method name and the request content as JSON. Entries expire by timestamp: get
 * treats an expired entry as missing but leaves it in the map, and only clean removes expired
 * entries. The remove overloads drop the entries of one token, or of every token currently mapped
 * to a user, optionally limited to one method.
 */
package common.data.db;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import common.api.YOSAPI.YosRequest;
import common.parameter.parameter;

/**
 * 接口返回数据缓存，按用户（accesstoken）、接口、请求内容区分
 */
public class DataPool {
	private static class Data {
		String accesstoken;
		String classpath;
		String method;
		Object value;
		long expiretime;
	}

	private static final ConcurrentHashMap<String, Data> POOL = new ConcurrentHashMap<>();

	private static String key(YosRequest request) {
		// The content is copied into a new map first, so the removals below do not change the
		// request itself.
		JSONObject content = new JSONObject(new LinkedHashMap<>(request.getContent()));
		// Dropping accesstoken and nocache stops these fields from producing separate cache
		// entries for the same request.
		content.remove("accesstoken");
		content.remove("nocache");
		return request.getAccesstoken() + "#" + request.getClasspath() + "#" + request.getMethodname() + "#" + content.toJSONString();
	}

	public static Object get(YosRequest request) {
		Data data = POOL.get(key(request));
		// An entry is still served during the millisecond it expires and counts as missing from
		// the next one.
		return data == null || data.expiretime < Calendar.getInstance().getTimeInMillis() ? null : data.value;
	}

	public static void put(YosRequest request, Object value, int life) {
		Data data = new Data();
		data.accesstoken = request.getAccesstoken();
		data.classpath = request.getClasspath();
		data.method = request.getMethodname();
		data.value = value;
		// life is in seconds; 1000L makes the multiplication long so it cannot overflow int. A
		// life of 60 gives an expiry 60000 ms from now.
		data.expiretime = Calendar.getInstance().getTimeInMillis() + life * 1000L;
		POOL.put(key(request), data);
	}

	public static void remove(String accesstoken, String classpath, String method) {
		// Objects.equals lets a null token match entries stored with a null token. A null method
		// removes every method cached for the class.
		POOL.values().removeIf(data -> Objects.equals(data.accesstoken, accesstoken) && data.classpath.equals(classpath) && (method == null || data.method.equals(method)));
	}

	public static void remove(String accesstoken, String classpath) {
		remove(accesstoken, classpath, null);
	}

	/**
	 * 清除某用户所有登录的缓存
	 */
	public static void remove(Long userid, String classpath, String method) {
		for (Map.Entry<String, Long> token : parameter.tokenlist.entrySet()) {
			// Token values are usersite ids; the user row of each usersite supplies its userid, so
			// every login session of the user is cleared.
			if (parameter.usersiteIdList.containsKey(token.getValue()) && parameter.usersiteIdList.get(token.getValue()).getLong("userid") == userid) {
				remove(token.getKey(), classpath, method);
			}
		}
	}

	public static void remove(Long userid, String classpath) {
		remove(userid, classpath, null);
	}

	/**
	 * 清除过期缓存
	 */
	public static void clean() {
		long now = Calendar.getInstance().getTimeInMillis();
		POOL.values().removeIf(data -> data.expiretime < now);
	}
}
