/*
 * Starts the stubs/endpoint process on a port found by briefly binding a free socket, and waits
 * until its SPARQL URL answers an empty ASK query. It then publishes that URL through the
 * sparql.endpoint system property for the tests to use. The tests call SPARQLEndpointTest's
 * keyword page, keyword query, findRelated and doTestQuery methods and check the returned HTML or
 * the filled lists. One endpoint process and the property are shared by every test in the class
 * and are removed after the last one.
 */
package test;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Runs the keyword page, findRelated and doTestQuery against the stand-in endpoint, stubs/endpoint, started on a free port.
public class EndpointQueriesTest {

    private static final String SPAN = "<span style=\"background-color:green;\">";
    private static final String DBPEDIA = "http://dbpedia.org/resource/";
    private static Process endpoint;

    @BeforeClass
    public static void startEndpoint() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // endpoint process can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Standard error is merged into standard output and both go to target/endpoint.log, which
        // the startup error message points to.
        ProcessBuilder builder = new ProcessBuilder("stubs/endpoint").redirectErrorStream(true)
                .redirectOutput(new File("target/endpoint.log"));
        builder.environment().put("PORT", String.valueOf(port));
        endpoint = builder.start();
        String url = "http://localhost:" + port + "/hanne/sparql";
        // Polls every 500 ms with an URL-encoded ASK{}; it gives up after 120 failed tries (about
        // a minute) or at once if the process has already exited.
        for (int tries = 0; !answers(url + "?query=ASK%7B%7D"); tries++) {
            if (tries == 120 || !endpoint.isAlive())
                throw new IllegalStateException("stubs/endpoint did not start: see target/endpoint.log");
            Thread.sleep(500);
        }
        // The property is set only after the endpoint has answered, so no test sees a URL that is
        // not ready yet.
        System.setProperty("sparql.endpoint", url);
    }

    private static boolean answers(String url) {
        try {
            // A refused connection throws IOException and any status other than 200 returns false;
            // both mean not ready yet.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
        } catch (IOException notYet) {
            return false;
        }
    }

    @AfterClass
    public static void stopEndpoint() throws InterruptedException {
        System.clearProperty("sparql.endpoint");
        // waitFor blocks until the process has really exited, so its port is free before later
        // test classes run.
        endpoint.destroy();
        endpoint.waitFor();
    }

    @Test
    public void keywordPageLinksEntitiesAndHighlightsEachMention() {
        String html = new SPARQLEndpointTest().doYourMagic("Mexico");

        assertTrue(html.contains("<a href=\"" + DBPEDIA + "Mexico\">"));
        assertTrue(html.contains("<a href=\"" + DBPEDIA + "Mexico_City\">"));
        // Splitting on the phrase yields one more piece than there are occurrences, so this
        // asserts exactly one suggestion link.
        assertEquals(1, html.split("Did you mean <a href=").length - 1);
        assertTrue(html.contains("</br>" + SPAN + "Mexico</span> expects the U.S."));
        assertTrue(html.contains("Initiative. " + SPAN + "Mexico</span> expects to receive"));
        // Both the Mexico City mention and the Mexico inside it are wrapped, giving two nested
        // opening spans.
        assertTrue(html.contains("offices in " + SPAN + SPAN + "Mexico</span> City</span>. "));
        // Limit -1 keeps trailing empty pieces, so a span at the very end still counts; 4 is one
        // each from the two single mentions plus two from the nested one.
        assertEquals(4, html.split(SPAN, -1).length - 1);
    }

    @Test
    public void keywordReadOnlyAsAStringIsHighlightedWithNoEntityLine() {
        String html = new SPARQLEndpointTest().doYourMagic("Calderon");

        assertFalse(html.contains("Enities:"));
        assertTrue(html.contains("<html> <body> Mexico expects"));
        assertTrue(html.contains("Felipe " + SPAN + "Calderon</span>'s crackdown"));
        // Exactly one highlighted mention of the keyword.
        assertEquals(1, html.split(SPAN, -1).length - 1);
    }

    @Test
    public void keywordWithDoubleQuoteStaysAValidQueryAndFindsNothing() {
        List<String> uriList = new ArrayList<>();
        List<String> dbPediaList = new ArrayList<>();
        // The test only asserts that a keyword ending in a double quote completes without an
        // exception and leaves both lists empty.
        new SPARQLEndpointTest().queryWithKeyword("Mexico\"", uriList, dbPediaList);
        assertTrue(uriList.isEmpty());
        assertTrue(dbPediaList.isEmpty());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void findRelatedListsTheLexiconSubjectsOnly() throws ReflectiveOperationException {
        // Elements are read by reflection on their public uri and property fields, so the list
        // needs no compile-time element type.
        List related = new ArrayList();
        new SPARQLEndpointTest().findRelated("Mexico", Arrays.asList(DBPEDIA + "Mexico"), related);

        Set<String> uris = new HashSet<>();
        for (Object pair : related) {
            uris.add((String) pair.getClass().getField("uri").get(pair));
            assertEquals("http://lexvo.org/ontology#label", pair.getClass().getField("property").get(pair));
        }
        // The set comparison ignores order; the size check below also rules out duplicate pairs.
        assertEquals(new HashSet<>(Arrays.asList(DBPEDIA + "Mexico", DBPEDIA + "Mexico_City")), uris);
        assertEquals(2, related.size());

        related.clear();
        // An empty URI list still gives the same two related pairs.
        new SPARQLEndpointTest().findRelated("Mexico", new ArrayList<String>(), related);
        assertEquals(2, related.size());
    }

    @Test
    public void testQueryReadsTheLabels() {
        // Passes as long as doTestQuery returns without throwing.
        new SPARQLEndpointTest().doTestQuery();
    }
}
