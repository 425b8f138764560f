/*
 * Loads yos.properties from the classpath once, as UTF-8, when the class initializes. If the file
 * is missing, the stack trace is printed and the settings stay empty. get prefers a JVM system
 * property with the same key and returns "" when neither source defines the key, so callers test
 * for an empty string, not null.
 */
package common.parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置文件
 */
public class properties {
	private static Properties settings = load("yos.properties");

	private static Properties load(String name) {
		Properties properties = new Properties();
		try (InputStream inputStream = properties.class.getClassLoader().getResourceAsStream(name)) {
			// Properties.load(InputStream) would assume ISO-8859-1, so reading through a UTF-8
			// reader keeps non-Latin values intact; a missing resource shows up here as a
			// NullPointerException.
			properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
		}
		return properties;
	}

	public static Properties getLog4jProperties() {
		return load("log4j.properties");
	}

	/**
	 * 取配置值，同名的系统属性优先
	 */
	public static String get(String key) {
		return System.getProperty(key, settings.getProperty(key, ""));
	}
}
