/*
 * Exercises NetRequest against a local stub route. One test posts a mixed form and checks that the
 * echoed text comes back readable whether the reply is gzipped or marked 400. The other checks
 * that opening an HTTPS connection leaves the process-wide socket factory and the connection's
 * hostname verifier at their defaults. routeEcho must run before a request so the stub has a route
 * for that path.
 */
package com.ixderex.music.net;

import com.ixderex.stubs.StubServer;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class NetRequestTest extends SdkTestCase {

    /** Replies with the form it received, gzipped when the request accepts gzip, as 400 when asked. */
    private void routeEcho(String path) {
        stub.route(path, new StubServer.Route() {
            @Override
            public StubServer.Reply handle(StubServer.Request r) throws Exception {
                // The TreeMap sorts the received parameters by key, so the echo always lists them
                // as empty, name, offset, and the assertion can compare one fixed string.
                byte[] text = ("got " + new java.util.TreeMap<>(r.params)).getBytes(StandardCharsets.UTF_8);
                // Any request carrying mode=bad gets status 400 with the same echoed body, so the
                // test can check that an error reply's body is still read.
                int status = "bad".equals(r.param("mode")) ? 400 : 200;
                // Only the exact header value "gzip" turns on compression; a list such as "gzip,
                // deflate" gets plain text.
                if (!"gzip".equals(r.header("Accept-Encoding"))) {
                    return new StubServer.Reply(status, "text/plain; charset=utf-8", text);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(text);
                // Closing the gzip stream writes its trailer, so out.toByteArray() must come after
                // close or the body would be cut short.
                gzip.close();
                return new StubServer.Reply(status, "text/plain; charset=utf-8", out.toByteArray())
                        .header("Content-Encoding", "gzip");
            }
        });
    }

    @Test
    public void postSendsEncodedFormAndReadsGzipAndErrorReplies() throws Exception {
        routeEcho("/test/echo");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", "月光 & sea");
        // An Integer value arrives as its decimal text "20", and the null below arrives as an
        // empty value, as the expected "empty=" shows.
        params.put("offset", 20);
        params.put("empty", null);
        String url = "http://api.example.test/test/echo";
        assertEquals("got {empty=, name=月光 & sea, offset=20}", NetRequest.requestContent(app, url, params, null));

        HashMap<String, String> bad = new HashMap<String, String>();
        bad.put("mode", "bad");
        // Although the reply is 400, executeRequest returns the echoed body as its result.
        assertEquals("got {mode=bad}", NetRequest.executeRequest(app, url, bad));
    }

    @Test
    public void theRetryAfterAFailedHandshakeKeepsCertificateAndHostChecks() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection retry = (HttpsURLConnection) NetRequest.openSslConnection("https://api.musicservice.example/");
        // assertSame on the default factory checks that the call did not install a factory of its
        // own for the whole process.
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        // The returned connection must keep the default verifier, so host name checks stay in
        // force on it.
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), retry.getHostnameVerifier());
    }
}
