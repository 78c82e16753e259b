/*
 * Drives FileSave.downloadSmallFile against an in-process HTTP server on a loopback port, with a
 * listener that logs each callback into calls. The root handler records the raw request path. It
 * answers 200 with body, or 404 for paths under /missing. /cut sends a chunked body and then fails
 * before finishing it. Each test checks the returned File, the saved bytes, the logged callbacks
 * and the path the server saw.
 */
package io.github.evvolio.cordova.plugins.fileopener2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Ten thousand bytes, the same for every successful download.
     */
    private final byte[] body = "0123456789".repeat(1000).getBytes();
    /**
     * Each callback is stored as "completed <path>" or "error <message>". JUnit builds a new
     * instance per test, so the list starts empty in each test.
     */
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;
    private String seenPath;
    private File dir;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which download reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw path keeps percent-escapes and never includes the query, so it shows exactly
            // how the client encoded the URL path.
            seenPath = exchange.getRequestURI().getRawPath();
            boolean found = !seenPath.startsWith("/missing");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // the connection drops before the last chunk
        server.createContext("/cut", exchange -> {
            // Length 0 selects chunked encoding. Throwing after the write ends the exchange
            // without the terminating chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            throw new IOException();
        });
        server.start();
        dir = tmp.newFolder("dir");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds the URL from the server's actual port and records each listener callback in calls.
     */
    private File download(String path, File saveDir, String name, boolean ifExistsThenDel) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return new FileSave().downloadSmallFile(url, saveDir, name, ifExistsThenDel, new FileDownLoadListener() {
            public void completed(String savePath) {
                calls.add("completed " + savePath);
            }

            public void error(String message, Exception e) {
                calls.add("error " + message);
            }
        });
    }

    @Test
    public void savesTheWholeBodyWithTheUrlsNameEncoded() throws Exception {
        File file = download("/files/my file.pdf?v=1", dir, "report.pdf", false);
        assertEquals(new File(dir, "report.pdf"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("completed " + file.getAbsolutePath()), calls);
        // The space reaches the server as %20. The second download, without the v=1 query, is seen
        // with the same path.
        assertEquals("/files/my%20file.pdf", seenPath);
        download("/files/my file.pdf", dir, "b.pdf", false);
        assertEquals("/files/my%20file.pdf", seenPath);
    }

    @Test
    public void shortensLongNamesAndKeepsOrReplacesAnExistingFile() throws Exception {
        // The 26-character name comes back as 32 lowercase hex digits with the .pdf extension
        // kept. Shorter names such as report.pdf are kept as given.
        assertTrue(download("/a.pdf", dir, "quarterly-report-final.pdf", false).getName().matches("[0-9a-f]{32}\\.pdf"));

        File existing = new File(dir, "old.pdf");
        Files.write(existing.toPath(), "old".getBytes());
        calls.clear();
        // With ifExistsThenDel false, an existing file is returned untouched and neither callback
        // fires.
        assertEquals(existing, download("/a.pdf", dir, "old.pdf", false));
        assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
        assertTrue(calls.isEmpty());

        download("/a.pdf", dir, "old.pdf", true);
        assertArrayEquals(body, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void refusesEscapingNamesMissingDirectoriesAndNon200Answers() throws Exception {
        assertNull(download("/a.pdf", dir, "../x.pdf", false));
        assertEquals(List.of("error Invalid file name"), calls);
        assertFalse(new File(tmp.getRoot(), "x.pdf").exists());
        // A save directory that does not exist also returns null.
        assertNull(download("/a.pdf", new File(dir, "none"), "a.pdf", false));

        File notFound = download("/missing.pdf", dir, "m.pdf", false);
        assertEquals(new File(dir, "m.pdf"), notFound);
        assertFalse(notFound.exists());
        // Only the invalid-name error has been logged. The missing directory and the 404 add no
        // callback, and the 404 still returns the target File without creating it.
        assertEquals(1, calls.size());
        // A body cut short leaves no file behind and is reported through exactly one callback.
        assertFalse(download("/cut.pdf", dir, "c.pdf", false).exists());
        assertEquals(2, calls.size());
    }
}
