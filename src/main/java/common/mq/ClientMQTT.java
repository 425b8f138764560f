/*
 * Holds one MQTT client for the whole process, connected to the mqtt.broker setting. The client is
 * created on first use with a random "yos_" client id and in-memory persistence, and it is
 * reconnected whenever it is found disconnected. MQinit connects at startup and logs a failure
 * instead of throwing it.
 */
package common.mq;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import common.YosLogger;
import common.parameter.properties;

/**
 * 消息服务（MQTT）客户端
 */
public class ClientMQTT implements YosLogger {
	private static MqttClient client;

	public static void MQinit() {
		try {
			getClient();
		} catch (MqttException e) {
			logger.error("消息服务连接失败：" + e.getMessage());
		}
	}

	/**
	 * 取已连接的客户端，未连接时连接
	 */
	public static synchronized MqttClient getClient() throws MqttException {
		if (client == null) {
			client = new MqttClient(properties.get("mqtt.broker"), "yos_" + UUID.randomUUID(), new MemoryPersistence());
		}
		if (!client.isConnected()) {
			MqttConnectOptions options = new MqttConnectOptions();
			// The Paho timeout is in seconds, so a connect attempt gives up and throws after 5
			// seconds.
			options.setConnectionTimeout(5);
			client.connect(options);
		}
		return client;
	}
}
