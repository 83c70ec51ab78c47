/*
 * Runs MRGSRestClient against real local servers: an HTTP server with an echo path and a path that
 * always answers 404, and in one case an HTTPS server using a freshly made self-signed
 * certificate. The echo answer puts the method, raw query, X-Game header, Content-Type header and
 * body in one string, so each case compares what the client actually sent. Failures such as a 404,
 * an unreadable file or a refused connection are read back from the client instead of being
 * caught.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import games.my.mrgs.internal.api.NoSslTrustingFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

/** Against a local server that echoes the method, the query, the headers it is asked for and the body. */
@RunWith(RobolectricTestRunner.class)
public class MRGSRestClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The fields are joined with | and an absent query or header prints as null, so for
            // example a bodyless GET with no X-Game header ends in "null|null|".
            String answer = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery()
                    + "|" + exchange.getRequestHeaders().getFirst("X-Game")
                    + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/missing", exchange -> {
            // Length -1 sends 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndDeleteSendTheirParamsInTheQueryWithNoBody() throws Exception {
        MRGSRestClient client = new MRGSRestClient(url + "/echo");
        client.AddHeader("X-Game", "demo");
        client.AddParam("level", "3");
        client.AddParam("name", "a b&c");
        client.Execute(MRGSRestClient.RequestMethod.GET);
        assertEquals(200, client.getResponseCode());
        // GET puts its params in the query with form encoding, so "a b&c" becomes a+b%26c, and it
        // sends no Content-Type and no body.
        assertEquals("GET|level=3&name=a+b%26c|demo|null|", client.getResponse());

        MRGSRestClient delete = new MRGSRestClient(url + "/echo?id=7");
        delete.AddParam("slot", "2");
        delete.Execute(MRGSRestClient.RequestMethod.DELETE);
        // DELETE appends its params after a query already in the URL, joined with &.
        assertEquals("DELETE|id=7&slot=2|null|null|", delete.getResponse());
    }

    @Test
    public void formAndMultipartPostsCarryTheParamsAndTheFile() throws Exception {
        MRGSRestClient form = new MRGSRestClient(url + "/echo");
        form.AddParam("a", "1");
        form.AddParam("b", "2");
        // A FORM post sends the params as a urlencoded body, in the order they were added.
        form.Execute(MRGSRestClient.RequestMethod.POST, MRGSRestClient.POSTType.FORM);
        assertTrue(form.getResponse().endsWith("|a=1&b=2"));

        File file = folder.newFile("save.dat");
        Files.write(file.toPath(), "saved-game".getBytes(StandardCharsets.UTF_8));
        MRGSRestClient multipart = new MRGSRestClient(url + "/echo");
        multipart.AddParam("POST", "x=1");
        multipart.AddFile("upload", file.getPath());
        // Once a file is added, a plain POST goes out as multipart/form-data, with the param and
        // the file each in a named part and the file's bytes typed application/octet-stream.
        multipart.Execute(MRGSRestClient.RequestMethod.POST);
        String answer = multipart.getResponse();
        assertTrue(answer.startsWith("POST|null|null|multipart/form-data"));
        assertTrue(answer.contains("name=\"POST\"x=1"));
        assertTrue(answer.contains("name=\"upload\"; filename=\"save.dat\"Content-Type: application/octet-streamsaved-game"));
    }

    @Test
    public void aNon200AnswerAFailedBodyAndARefusedConnectionAreKeptNotThrown() throws Exception {
        MRGSRestClient missing = new MRGSRestClient(url + "/missing");
        missing.Execute(MRGSRestClient.RequestMethod.GET);
        // A 404 keeps its status code and leaves the response null.
        assertEquals(404, missing.getResponseCode());
        assertNull(missing.getResponse());

        MRGSRestClient unreadable = new MRGSRestClient(url + "/echo");
        unreadable.AddFile("upload", new File(folder.getRoot(), "absent.dat").getPath());
        unreadable.Execute(MRGSRestClient.RequestMethod.POST);
        // A file that does not exist is reported as a stored FileNotFoundException, and no
        // response is kept.
        assertTrue(unreadable.getException() instanceof FileNotFoundException);
        assertNull(unreadable.getResponse());

        // Once the server is stopped the connection is refused: the client stores an exception and
        // the response code stays 0.
        server.stop(0);
        MRGSRestClient refused = new MRGSRestClient(url + "/echo");
        refused.Execute(MRGSRestClient.RequestMethod.GET);
        assertNotNull(refused.getException());
        assertEquals(0, refused.getResponseCode());
    }

    @Test
    public void httpsRefusesACertificateThatNoTrustedAuthorityIssued() throws Exception {
        File store = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means the key store was not made, which fails the case here rather than
        // later.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // The context gets only the server's key managers; null trust managers leave the defaults
        // in place.
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/echo", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        try {
            MRGSRestClient client = new MRGSRestClient("https://127.0.0.1:" + https.getAddress().getPort() + "/echo",
                    NoSslTrustingFactory.provide());
            client.Execute(MRGSRestClient.RequestMethod.GET);
            // The handshake fails with SSLHandshakeException and no status code is ever read, so
            // it stays 0.
            assertTrue(client.getException() instanceof SSLHandshakeException);
            assertEquals(0, client.getResponseCode());
        } finally {
            // Stopped in finally so the HTTPS server is shut down even when an assertion fails.
            https.stop(0);
        }
    }
}
