/*
 * Checked error used across the framework; YOSServlet returns its message to the caller in an
 * error reply.
 */
package common;

public class YosException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * 是否需要控制台记录，为false时直接将消息返回给调用方
	 */
	public boolean consolelog = true;

	public YosException(String message) {
		super(message);
	}
}
