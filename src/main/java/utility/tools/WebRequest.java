/*
 * Reads client details from a servlet request. The IP is the first comma-separated entry of
 * X-Forwarded-For, trimmed, or the socket's remote address when that header is missing or empty. A
 * missing User-Agent becomes "".
 */
package utility.tools;

import javax.servlet.http.HttpServletRequest;

public class WebRequest {
	public static String getRequestIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		return ip == null || ip.equals("") ? request.getRemoteAddr() : ip.split(",")[0].trim();
	}

	public static String getUserAgent(HttpServletRequest request) {
		String useragent = request.getHeader("User-Agent");
		return useragent == null ? "" : useragent;
	}
}
