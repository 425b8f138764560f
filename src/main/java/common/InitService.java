/*
 * Runnable maintenance pass that cleans DataPool and drops per-user API interval times that are
 * already past.
 */
package common;

import java.util.Calendar;
import java.util.Map;

import common.api.YOSAPI;
import common.data.db.DataPool;
import common.parameter.parameter;

/**
 * 定时任务维护：清除过期的缓存及接口请求间隔记录
 */
public class InitService implements Runnable {
	@Override
	public void run() {
		DataPool.clean();
		long now = Calendar.getInstance().getTimeInMillis();
		// Runs under the YOSAPI class lock; a user's map is removed only once all its times are
		// gone.
		synchronized (YOSAPI.class) {
			for (Map<String, Long> userintervaltimemap : parameter.APIIntervaltimeCheck.values()) {
				userintervaltimemap.values().removeIf(time -> time < now);
			}
			parameter.APIIntervaltimeCheck.values().removeIf(Map::isEmpty);
		}
	}
}
