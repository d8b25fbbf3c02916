// The work server's stand-in: the real server can't be had here. A small working replacement
// of what the app calls, on the JDK's HTTP server alone: the pages /login and /, and the device
// API (people, sessions, scans) behind the device cookie. Start it by hand with
//   java stubs/WorkServer.java PORT
// from the project's folder; it prints the connection code that a device scans.
package workserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkServer {
  private static final SecureRandom RANDOM = new SecureRandom();

  private final HttpServer http;
  public final String token;
  /** The items the two POSTs kept, each a JSON object's text. */
  public final List<String> sessions = new CopyOnWriteArrayList<>();
  public final List<String> scans = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws IOException {
    WorkServer s = start(Integer.parseInt(args[0]), null);
    System.out.println("connection code: " + s.code());
  }

  /** Starts on 127.0.0.1:port (0 for a free one) with the given device token, or a new one. */
  public static WorkServer start(int port, String token) throws IOException {
    return new WorkServer(port, token != null ? token : "device1." + hex(bytes(16)));
  }

  private WorkServer(int port, String token) throws IOException {
    this.token = token;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", x -> answer(x, 200, "text/html", "<html><body>Work server</body></html>"));
    http.createContext("/api/device/people", x -> {
      if (device(x)) answer(x, 200, "application/json", people());
    });
    http.createContext("/api/device/sessions", x -> keep(x, sessions));
    http.createContext("/api/device/scans", x -> keep(x, scans));
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String code() {
    return "{\"url\": \"http://127.0.0.1:" + port() + "\", \"token\": \"" + token + "\"}";
  }

  public void stop() {
    http.stop(0);
  }

  private boolean device(HttpExchange x) throws IOException {
    String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
    if (cookie.contains("garmelio_device=" + token)) return true;
    answer(x, 401, "text/plain", "no device");
    return false;
  }

  /** The people of stubs/people.json, each plain pin hashed as the app reads it. */
  private static String people() throws IOException {
    String file = Files.readString(Path.of("stubs", "people.json"));
    Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(file);
    List<String> out = new ArrayList<>();
    while (m.find()) {
      String p = m.group();
      String salt = hex(bytes(8));
      out.add("{\"id\": " + field(p, "\"id\"\\s*:\\s*(\\d+)") + ", \"name\": \"" + field(p, "\"name\"\\s*:\\s*\"([^\"]*)\"")
          + "\", \"pin_hash\": \"" + salt + "$" + sha256(salt + field(p, "\"pin\"\\s*:\\s*\"(\\d+)\"")) + "\"}");
    }
    return "[" + String.join(", ", out) + "]";
  }

  private void keep(HttpExchange x, List<String> into) throws IOException {
    if (!device(x)) return;
    List<String> items = objects(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    into.addAll(items);
    items.forEach(i -> System.out.println(x.getRequestURI().getPath() + " " + i));
    answer(x, 200, "application/json", "{\"accepted\": " + items.size() + "}");
  }

  /** Splits a JSON array of objects into the objects' texts, minding strings. */
  private static List<String> objects(String array) {
    List<String> out = new ArrayList<>();
    int depth = 0, start = 0;
    boolean inString = false;
    for (int i = 0; i < array.length(); i++) {
      char c = array.charAt(i);
      if (inString) {
        if (c == '\\') i++;
        else if (c == '"') inString = false;
      } else if (c == '"') inString = true;
      else if (c == '{' && depth++ == 0) start = i;
      else if (c == '}' && --depth == 0) out.add(array.substring(start, i + 1));
    }
    return out;
  }

  private static void answer(HttpExchange x, int status, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    boolean head = x.getRequestMethod().equals("HEAD");
    x.sendResponseHeaders(status, head ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) {
      if (!head) o.write(b);
    }
  }

  private static String field(String object, String regex) {
    Matcher m = Pattern.compile(regex).matcher(object);
    return m.find() ? m.group(1) : "";
  }

  private static byte[] bytes(int n) {
    byte[] b = new byte[n];
    RANDOM.nextBytes(b);
    return b;
  }

  private static String sha256(String s) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] b) {
    return HexFormat.of().formatHex(b);
  }
}
