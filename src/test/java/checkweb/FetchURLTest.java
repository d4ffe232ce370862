/*
 * Tests a fetcher that loads a URL, writes a status string into row 0 of Main.table and keeps text
 * pages in a cache folder named after the host. A background thread serves canned HTTP responses
 * from a shared map on a loopback port. Each test first clears the cache, sets responses with
 * serve, and then calls check, which builds a one-row Main and waits for a FetchURL to finish
 * before reading the status cell.
 */
package checkweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FetchURLTest {
   /**
    * Keyed by request path including any query; written by tests and read by the server thread,
    * hence the concurrent map.
    */
   static final Map<String, String> responses = new ConcurrentHashMap<String, String>();
   static final File cacheFolder = new File(Main.cache, "127.0.0.1");
   static String base;

   // a small HTTP server on 127.0.0.1: each path gets its fixed response, any other a 404
   @BeforeClass
   public static void startServer() throws Exception {
      // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
      final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      base = "http://127.0.0.1:" + server.getLocalPort();
      Thread t = new Thread() {
         public void run() {
            // Any failure, such as a client closing before sending a full request, is swallowed
            // and the loop accepts the next connection.
            while (true) try (Socket s = server.accept()) {
               BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
               // The request line has the form "GET /path HTTP/1.x", so the second token is the
               // path with its query.
               String path = in.readLine().split(" ")[1];
               while (in.readLine().length() != 0);
               OutputStream out = s.getOutputStream();
               // HTTP/1.0 without Content-Length, so the body ends when try-with-resources closes
               // the socket.
               out.write(responses.getOrDefault(path, "HTTP/1.0 404 Not Found\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
               out.flush();
            } catch (Exception e) { }
         }
      };
      // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
      t.setDaemon(true);
      t.start();
   }

   @Before
   public void cleanCache() {
      new File(Main.cache).mkdir();
      File[] files = cacheFolder.listFiles();
      // Removing earlier copies makes the first check of each test report "Updated!" rather than
      // "No changes".
      if (files != null) for (File f : files) f.delete();
      cacheFolder.delete();
   }

   static void serve(String path, String headers, String body) {
      // Each header must end in CRLF; the added CRLF ends the header block.
      responses.put(path, "HTTP/1.0 200 OK\r\n" + headers + "\r\n" + body);
   }

   static String check(String url) throws Exception {
      new Main(new Object[][] {{url, "trying..."}});
      new FetchURL(url, 0, Main.table).join();
      // Column 1 starts as "trying..." and holds whatever status the fetcher set for row 0.
      return (String) Main.table.getValueAt(0, 1);
   }

   static String cached(String name) throws Exception {
      return new String(Files.readAllBytes(new File(cacheFolder, name).toPath()), StandardCharsets.ISO_8859_1);
   }

   @Test
   public void textPageIsCachedAndComparedWithTheLastCopy() throws Exception {
      // Reading the cache back as ISO-8859-1 checks that the non-ASCII bytes are stored unchanged.
      serve("/page.txt", "Content-Type: text/plain\r\n", "one\ncaff\u00c3\u00a8\n");
      assertEquals("Updated!", check(base + "/page.txt"));
      assertEquals("one\ncaff\u00c3\u00a8\n", cached("page.txt"));
      // The fragment does not change the request path or the cache file, so this compares against
      // the stored copy.
      assertEquals("No changes", check(base + "/page.txt#top"));
      serve("/page.txt", "Content-Type: text/plain\r\n", "one\nthree\n");
      assertEquals("Updated!", check(base + "/page.txt"));
      assertEquals("one\nthree\n", cached("page.txt"));
      serve("/page.txt", "Content-Type: text/plain\r\n", "one\n");
      assertEquals("Updated!", check(base + "/page.txt"));
      assertEquals("one\n", cached("page.txt"));
   }

   @Test
   public void lastModifiedDateIsKeptAndCompared() throws Exception {
      String date = "Thu, 10 Dec 2026 22:44:16 GMT";
      serve("/dated.txt", "Last-Modified: " + date + "\r\n", "dated\n");
      assertEquals("Updated!", check(base + "/dated.txt"));
      // The cached file's modification time is set to the Last-Modified instant in epoch
      // milliseconds.
      assertEquals(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(),
         new File(cacheFolder, "dated.txt").lastModified());
      assertEquals("No changes", check(base + "/dated.txt"));
   }

   @Test
   public void cacheFileNamesForQueryAndFolder() throws Exception {
      serve("/page.txt?a=1/2", "", "q\n");
      serve("/?b=2", "", "root\n");
      assertEquals("Updated!", check(base + "/page.txt?a=1/2"));
      // "/page.txt?a=1/2" becomes "page.txt^a=1.2.html": "?" turns into "^", "/" in the query into
      // ".", and ".html" is appended.
      assertEquals("q\n", cached("page.txt^a=1.2.html"));
      assertEquals("Updated!", check(base + "?b=2"));
      // An empty path is named index.html before the query is added.
      assertEquals("root\n", cached("index.html^b=2.html"));
   }

   @Test
   public void errorStates() throws Exception {
      assertEquals("HTTP response code: 404 Not Found", check(base + "/missing"));
      serve("/image.png", "Content-Type: image/png\r\n", "png");
      assertEquals("Content type is different from <text>", check(base + "/image.png"));
      assertFalse(new File(cacheFolder, "image.png").exists());
      // The header name is matched without regard to case.
      serve("/lower.png", "Content-type: image/png\r\n", "png");
      assertEquals("Content type is different from <text>", check(base + "/lower.png"));
      assertEquals("Bad URL", check("not a url"));
      // Binding and then closing yields a port with no listener, so the connection is refused.
      ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      closed.close();
      assertEquals("Unable to connect", check("http://127.0.0.1:" + closed.getLocalPort() + "/"));
   }
}
