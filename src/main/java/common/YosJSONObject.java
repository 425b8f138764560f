/*
 * JSONObject whose string reads come back escaped and never null; nested objects read through
 * getJSONObject are wrapped too, so their strings are escaped the same way.
 */
package common;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口请求内容（含其中的JSON对象），字符串取值时反斜杠及单引号转义为\\、\'，可直接拼入SQL
 */
public class YosJSONObject extends JSONObject {
	private static final long serialVersionUID = 1L;

	public YosJSONObject(Map<String, Object> map) {
		super(map);
	}

	@Override
	public String getString(String key) {
		String value = super.getString(key);
		return value == null ? "" : BaseClass.escapeSQL(value);
	}

	@Override
	public YosJSONObject getJSONObject(String key) {
		JSONObject value = super.getJSONObject(key);
		return value == null ? null : new YosJSONObject(value);
	}

	public String getString(String key, String defaultvalue) {
		// A missing or null key returns the default as given, unescaped; a present empty string
		// still returns empty.
		return containsKey(key) && get(key) != null ? getString(key) : defaultvalue;
	}

	public String getString(String key, boolean notnull) throws YosException {
		String value = getString(key);
		// Missing and null keys also read as empty, so they fail here too.
		if (notnull && value.equals("")) {
			throw new YosException(key + "不可为空");
		}
		return value;
	}

	public String getStringValue(String key) {
		return getString(key);
	}

	public String getStringValue(String key, boolean notnull) throws YosException {
		return getString(key, notnull);
	}
}
