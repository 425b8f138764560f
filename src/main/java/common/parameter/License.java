/*
 * Asks the server at license.url for license JSON and returns it only when its code field is 1.
 * Any other outcome ends in the same unlicensed YosException: an unreachable server, a timeout, an
 * unparsable body or a different code.
 */
package common.parameter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import common.YosException;

/**
 * 系统授权，由授权服务器（配置license.url）授予
 */
public class License {
	public static JSONObject get() throws YosException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(properties.get("license.url")).openConnection();
			// Both timeouts keep a license check from blocking longer than about 3 seconds per
			// phase.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			try (InputStream inputStream = connection.getInputStream(); Scanner scanner = new Scanner(inputStream, "UTF-8")) {
				JSONObject license = JSON.parseObject(scanner.useDelimiter("\\A").next());
				if (license.getIntValue("code") == 1) {
					return license;
				}
			}
		} catch (Exception e) {
		}
		throw new YosException("系统未授权");
	}
}
