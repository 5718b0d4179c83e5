/*
 * Stand-in for the download server of the skin archives: serves the files of one folder on
 * 127.0.0.1 by the last path segment of the URL, 404 for any other name, and points
 * http.proxyHost/http.proxyPort at itself so the code's own URLs reach it.
 */
package com.evsavo.fmh2013.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {
	public static final File ARCHIVES = new File("stubs/host/downloads");

	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return server;
	}
}
