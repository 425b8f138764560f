/*
 * Test helper that calls an API method directly, without HTTP. It prepares the test database,
 * looks up version 1 of the API by id, and builds the controller from the parsed content. It then
 * attaches a request with an empty access token, applies sorting, and parses the method's string
 * result as JSON.
 */
package common;

import java.lang.reflect.InvocationTargetException;

import com.alibaba.fastjson.JSONObject;

import common.api.YOSAPI;

/**
 * 按YOSAPI的方式调用接口：构造接口类、setYosapi、setSorting，再执行接口方法
 */
public class ApiCaller {
	public static JSONObject call(long id, String content) throws Exception {
		TestDatabase.prepare();
		YOSAPI yosapi = YOSAPI.getApi(id, 1);
		JSONObject requestContent = JSONObject.parseObject(content);
		Controller controller = (Controller) yosapi.getClazz().getDeclaredConstructor(JSONObject.class).newInstance(requestContent);
		controller.setYosapi(yosapi, new YOSAPI.YosRequest().setContent(requestContent).setAccesstoken(""));
		controller.setSorting();
		try {
			return JSONObject.parseObject((String) yosapi.getMethod().invoke(controller));
		} catch (InvocationTargetException e) {
			// Unwrapped so tests see the API's own exception, such as YosException, instead of the
			// reflection wrapper.
			throw (Exception) e.getTargetException();
		}
	}
}
