package com.seldano;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The workspace and update servers for tests: https requests to their hosts reach this server on
 * loopback, which answers what the test gives it. Any other https host fails, so no test reaches
 * past this machine.
 */
public final class Loopback implements AutoCloseable {
  public record Request(String method, String path, String cookie, String csrf, String body) {}
  private record Answer(int status, String type, byte[] body) {}

  private final HttpServer server;
  private final Map<String, Answer> answers = new ConcurrentHashMap<>();
  public final List<Request> requests = new CopyOnWriteArrayList<>();
  /** While set, replies wait for it. */
  public volatile CountDownLatch hold;

  public Loopback() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      byte[] sent;
      try (InputStream in = exchange.getRequestBody()) { sent = in.readAllBytes(); }
      String path = exchange.getRequestURI().toString();
      requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Cookie"),
          exchange.getRequestHeaders().getFirst("X-CSRF-Token"), new String(sent, StandardCharsets.UTF_8)));
      try { if (hold != null) hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      Answer answer = answers.getOrDefault(path, new Answer(404, "text/plain", new byte[0]));
      exchange.getResponseHeaders().set("Content-Type", answer.type);
      exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(answer.body); }
    });
    server.start();
    System.setProperty("kahera.loopback", String.valueOf(server.getAddress().getPort()));
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          if (!url.getHost().equals("www.pos-workspace.example") && !url.getHost().equals("updates.example"))
            throw new IOException("No network past this machine: " + url);
          return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
              Integer.parseInt(System.getProperty("kahera.loopback")), url.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {
      // The factory of an earlier server reads the port from the system property.
    }
  }

  /** The requests made to path, in order. */
  public List<Request> to(String path) {
    return requests.stream().filter(request -> request.path().equals(path)).toList();
  }

  public Loopback answer(String path, int status, String type, byte[] body) {
    answers.put(path, new Answer(status, type, body));
    return this;
  }

  public Loopback answer(String path, int status, String type, String body) {
    return answer(path, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  @Override public void close() {
    server.stop(0);
  }
}
