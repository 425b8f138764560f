/*
 * Error reply built by chained setters; toString writes ordered JSON with code then msg, with code
 * 0 and msg empty unless set.
 */
package common;

import com.alibaba.fastjson.JSONObject;

/**
 * 失败返回对象
 */
public class ReturnObject_Err {
	private int code = 0;
	private String msg = "";

	public ReturnObject_Err setErrCode(int code) {
		this.code = code;
		return this;
	}

	public ReturnObject_Err setErrMsg(String msg) {
		this.msg = msg;
		return this;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject(true);
		object.put("code", code);
		object.put("msg", msg);
		return object.toJSONString();
	}
}
