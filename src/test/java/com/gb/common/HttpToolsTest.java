/*
 * Starts a local HTTP server and checks HttpTools against it. For each request the server echoes
 * the method, Content-Type, body and Authorization header joined by |, so each assertion shows
 * exactly what a helper sent. The tests cover get with basic credentials, post, put and delete,
 * null results for an empty 204 reply, and HttpException for a 404 reply and for a body type the
 * helpers refuse. Both tests share the server started once in start and stopped in stop.
 */
package com.gb.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpToolsTest {
  static HttpServer server;
  static String base;

  /** Answers with the method, content type, body and Authorization header it got; /missing gives 404, /empty 204. */
  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the actual port once the server
    // has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // An absent header prints as the word null, because getFirst returns null and string
      // concatenation writes it out.
      String got = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|"
          + new String(ex.getRequestBody().readAllBytes(), UTF_8) + "|" + ex.getRequestHeaders().getFirst("Authorization");
      boolean missing = ex.getRequestURI().getPath().equals("/missing");
      if (ex.getRequestURI().getPath().equals("/empty")) {
        // A length of -1 means the reply has no body at all, which the helpers must turn into a
        // null result.
        ex.sendResponseHeaders(204, -1);
        ex.close();
        return;
      }
      byte[] out = (missing ? "not here" : got).getBytes(UTF_8);
      ex.sendResponseHeaders(missing ? 404 : 200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  @Test
  void getPostPutDelete() throws Exception {
    String auth = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(UTF_8));
    // The user u and password p must arrive as a Basic header holding the Base64 form of u:p.
    assertEquals("GET|null||" + auth, HttpTools.getString(base + "/a", "u", "p"));
    assertEquals("POST|text/plain|hi|null", HttpTools.postString(base, "hi", "text/plain"));
    // A null content type makes putBytes send application/json.
    assertEquals("PUT|application/json|xyz|null", UTL.getString(HttpTools.putBytes(base, "xyz".getBytes(UTF_8), null)));
    try (CloseableHttpResponse r = HttpTools.executeDelete(base)) {
      assertEquals("DELETE|null||null", EntityUtils.toString(r.getEntity()));
    }
    // The pool status text must report a maximum of 500 connections.
    assertTrue(HttpTools.getPoolStatus().contains("max: 500"));

    assertNull(HttpTools.postString(base + "/empty", "hi", null));
    // putBytes also accepts a String body.
    assertNull(HttpTools.putBytes(base + "/empty", "hi", null));
    assertNull(HttpTools.getBytes(base + "/empty"));
  }

  @Test
  void errors() {
    HttpTools.HttpException e = assertThrows(HttpTools.HttpException.class, () -> HttpTools.getBytes(base + "/missing"));
    assertEquals(404, e.getHttpStatusCode());
    // The exception message carries the body of the error response.
    assertEquals("not here", e.getMessage());
    // An Integer body is refused; since no HTTP status applies, the exception reports -1.
    e = assertThrows(HttpTools.HttpException.class, () -> HttpTools.postBytes(base, 42, null));
    assertEquals(-1, e.getHttpStatusCode());
  }
}
