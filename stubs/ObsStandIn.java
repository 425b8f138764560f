/*
 * OBS 对象存储的替身（stand-in），不是华为云 OBS：一个小型 HTTP 服务，
 * PUT /<bucket>/<key> 把对象存入目录，GET /<bucket>/<key> 取回。
 * 运行：java stubs/ObsStandIn.java [端口，默认9000] [目录，默认 obs-data]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ObsStandIn {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		Path root = new File(args.length > 1 ? args[1] : "obs-data").toPath().toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Path path = root.resolve(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8")).normalize();
			int status = 200;
			byte[] body = new byte[0];
			if (!path.startsWith(root) || path.equals(root)) {
				status = 400;
			} else if (exchange.getRequestMethod().equals("PUT")) {
				Files.createDirectories(path.getParent());
				try (InputStream in = exchange.getRequestBody()) {
					Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
				}
				// The ETag is the object's byte count in quotes, unlike OBS, which gives the MD5
				// digest of the content for a simple upload.
				exchange.getResponseHeaders().set("ETag", "\"" + Files.size(path) + "\"");
			} else if (Files.isRegularFile(path)) {
				body = Files.readAllBytes(path);
			} else {
				status = 404;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("OBS stand-in on port " + port + ", objects in " + root);
	}
}
