/*
 * POST entry point that parses the body as ordered JSON and builds a YosRequest from its content,
 * the accesstoken header, the session id, a random request key and systemappid. It then picks an
 * API and writes its result. A classname key marks a debug call looked up by restcontroller class
 * and method; otherwise id and version select the API. YosException and JSON parse errors become
 * an error reply carrying the message.
 */
package common.api;

import java.io.IOException;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import common.ReturnObject_Err;
import common.YosException;

/**
 * 接口请求入口：按id+version（或调试时的classname+method）找到接口并执行
 */
public class YOSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json;charset=UTF-8");
		Object result;
		try {
			JSONObject requestObject = JSON.parseObject(req.getReader().lines().collect(Collectors.joining("\n")), Feature.OrderedField);
			// An empty body parses to null and is handled as an empty request.
			if (requestObject == null) {
				requestObject = new JSONObject(true);
			}
			YOSAPI.YosRequest request = new YOSAPI.YosRequest();
			request.setContent(requestObject.containsKey("content") ? requestObject.getJSONObject("content") : new JSONObject(true));
			request.setAccesstoken(req.getHeader("accesstoken") == null ? "" : req.getHeader("accesstoken"));
			request.setRequestsessionid(req.getSession().getId());
			request.setRequestKey(UUID.randomUUID().toString());
			// getLongValue gives 0 when systemappid is absent; id and version default to 0 the
			// same way.
			request.setSystemappId(requestObject.getLongValue("systemappid"));
			request.setHttpServletRequest(req);
			YOSAPI yosapi;
			if (requestObject.containsKey("classname")) {
				request.setIsdebug(true);
				yosapi = YOSAPI.getApi("restcontroller." + requestObject.getString("classname"), requestObject.getString("method"));
			} else {
				yosapi = YOSAPI.getApi(requestObject.getLongValue("id"), requestObject.getIntValue("version"));
			}
			result = yosapi.action(request);
		} catch (YosException | JSONException e) {
			result = new ReturnObject_Err().setErrMsg(e.getMessage());
		}
		// String.valueOf calls the reply's toString, which renders the JSON text.
		resp.getWriter().write(String.valueOf(result));
	}
}
