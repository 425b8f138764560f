/*
 * Success reply whose toString writes ordered JSON with code 1, a fixed message and the data set
 * through the chained setData.
 */
package common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 成功返回对象
 */
public class ReturnObject_Suc {
	private Object data = null;

	public ReturnObject_Suc setData(Object data) {
		this.data = data;
		return this;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject(true);
		object.put("code", 1);
		object.put("msg", "成功");
		object.put("data", data);
		// A null data is still written as a data key, and repeated objects are written out in
		// full.
		return JSON.toJSONString(object, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
	}
}
