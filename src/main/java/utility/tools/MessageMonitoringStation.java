/*
 * Publishes monitoring text to the mqtt.topic setting through the shared MQTT client and logs any
 * failure instead of throwing it. heartBeat starts, at most once, a scheduler that sends a
 * heartbeat right away and then every minute.
 */
package utility.tools;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import common.YosLogger;
import common.mq.ClientMQTT;
import common.parameter.properties;

/**
 * 监控消息推送
 */
public class MessageMonitoringStation implements YosLogger {
	private static ScheduledExecutorService heartBeatService = null;

	public static void send(String message) {
		try {
			ClientMQTT.getClient().publish(properties.get("mqtt.topic"), new MqttMessage(message.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			logger.error("监控消息发送失败：" + e.getMessage());
		}
	}

	/**
	 * 每分钟发送一次心跳
	 */
	public static synchronized void heartBeat() {
		if (heartBeatService == null) {
			// The thread is a daemon so the scheduler does not keep the JVM running at shutdown.
			heartBeatService = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			});
			// An initial delay of 0 sends the first heartbeat immediately; later sends repeat once
			// a minute.
			heartBeatService.scheduleAtFixedRate(() -> send("心跳"), 0, 1, TimeUnit.MINUTES);
		}
	}
}
