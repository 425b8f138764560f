/*
 * Implementing classes share the one constant logger named YOS.
 */
package common;

import org.apache.log4j.Logger;

/**
 * 日志接口
 */
public interface YosLogger {
	Logger logger = Logger.getLogger("YOS");
}
