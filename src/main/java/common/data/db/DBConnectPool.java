/*
 * Keeps a list of reusable JDBC connections for each configuration key. A borrower gets the first
 * entry not marked in use, and a new entry is added when all are busy. Borrow and release are
 * synchronized on the class. A connection that is never released stays marked busy and is never
 * handed out again. Connections are opened lazily from the "db.<key>.*" properties and reopened
 * when found closed.
 */
package common.data.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;

import common.YosException;
import common.parameter.properties;

/**
 * 数据库连接池，按datakey区分
 */
public class DBConnectPool {
	/**
	 * No list entry is ever removed, so a list's size equals the largest number of connections
	 * borrowed at once for that key.
	 */
	public static final HashMap<String, LinkedList<YosConnection>> POOLS_MAP = new HashMap<>();

	public static class YosConnection {
		private Connection connection;
		private boolean inuse = false;
		/**
		 * Set each time the connection is opened, from whether the product version string contains
		 * "mariadb"; DBConnect uses it to rewrite system table names.
		 */
		boolean mariadb;

		public Connection getConnection() {
			return connection;
		}
	}

	/**
	 * 取空闲连接，已关闭的连接重新建立
	 */
	static synchronized YosConnection getYosConnection(String datakey) throws YosException {
		try {
			LinkedList<YosConnection> list = POOLS_MAP.computeIfAbsent(datakey, key -> new LinkedList<>());
			YosConnection yosConnection = null;
			for (YosConnection connection : list) {
				if (!connection.inuse) {
					yosConnection = connection;
					break;
				}
			}
			if (yosConnection == null) {
				yosConnection = new YosConnection();
				list.add(yosConnection);
			}
			// A closed connection is reopened in place, so the pool entry itself is reused.
			if (yosConnection.connection == null || yosConnection.connection.isClosed()) {
				yosConnection.connection = connect(datakey);
				yosConnection.mariadb = yosConnection.connection.getMetaData().getDatabaseProductVersion().toLowerCase().contains("mariadb");
			}
			yosConnection.inuse = true;
			return yosConnection;
		} catch (SQLException e) {
			throw new YosException("数据库连接失败：" + e.getMessage());
		}
	}

	static synchronized void release(YosConnection yosConnection) {
		yosConnection.inuse = false;
	}

	private static Connection connect(String datakey) throws SQLException, YosException {
		String prefix = "db." + datakey + ".";
		// properties.get returns "" for a missing key, so an empty database name means the key has
		// no configuration.
		if (properties.get(prefix + "database").equals("")) {
			throw new YosException("找不到数据库配置：" + datakey);
		}
		String url = "jdbc:mysql://" + properties.get(prefix + "host") + ":" + properties.get(prefix + "port") + "/" + properties.get(prefix + "database")
				+ "?useUnicode=true&characterEncoding=utf8&allowMultiQueries=true&useSSL=false&allowPublicKeyRetrieval=true";
		return DriverManager.getConnection(url, properties.get(prefix + "user"), properties.get(prefix + "password"));
	}
}
