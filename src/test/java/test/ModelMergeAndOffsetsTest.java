/*
 * Checks SPARQLEndpointTest's model handling and its parsing of offset URIs. The model tests load
 * and merge RDF resources from the classpath, save the result, and read big.rdf back from the
 * working directory into a fresh Jena model to inspect its labels. An @After step deletes big.rdf
 * so no test sees another test's output.
 */
package test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ModelMergeAndOffsetsTest {

    private static final String MEXICO = "http://dbpedia.org/resource/Mexico";
    private static final String MEXICO_CITY = "http://dbpedia.org/resource/Mexico_City";

    @After
    public void removeBigRdf() {
        new File("big.rdf").delete();
    }

    private static Model savedModel() throws IOException {
        Model saved = ModelFactory.createDefaultModel();
        try (InputStream in = new FileInputStream("big.rdf")) {
            // A null base URI with no language given reads the stream as RDF/XML, Jena's default.
            saved.read(in, null);
        }
        return saved;
    }

    private static boolean labelled(Model m, String uri, String label) {
        return m.contains(m.createResource(uri), RDFS.label, label);
    }

    @Test
    public void mergesLoadsAndSavesClasspathModels() throws IOException {
        SPARQLEndpointTest merger = new SPARQLEndpointTest();
        merger.loadModel("/first.rdf");
        merger.addModel("/second.rdf");
        merger.saveModel();
        Model saved = savedModel();
        assertTrue(labelled(saved, MEXICO, "Mexico"));
        assertTrue(labelled(saved, MEXICO_CITY, "Mexico City"));

        // Loading again replaces the model instead of merging into it, so only second.rdf's single
        // statement remains: the Mexico label is gone and the size is 1.
        merger.loadModel("/second.rdf");
        merger.saveModel();
        saved = savedModel();
        assertFalse(labelled(saved, MEXICO, "Mexico"));
        assertEquals(1, saved.size());
    }

    @Test
    public void missingResourceCannotBeOpened() {
        SPARQLEndpointTest merger = new SPARQLEndpointTest();
        // Loading and adding fail alike with the same message when the classpath resource is
        // missing.
        assertEquals("cannot open ontology",
                assertThrows(RuntimeException.class, () -> merger.loadModel("/missing.rdf")).getMessage());
        assertEquals("cannot open ontology",
                assertThrows(RuntimeException.class, () -> merger.addModel("/missing.rdf")).getMessage());
    }

    @Test
    public void offsetsAreReadFromTheLastOffsetInTheUri() {
        // The word offset appears twice; 12 and 18 come from the segment after the final one,
        // offset_12_18.
        String uri = "http://example.org/offset_doc#offset_12_18_Mexico";
        assertEquals(12, SPARQLEndpointTest.getStart(uri));
        assertEquals(18, SPARQLEndpointTest.getEnd(uri));
    }
}
