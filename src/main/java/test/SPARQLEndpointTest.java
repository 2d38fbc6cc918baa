/*
 * Searches a SPARQL endpoint for text annotations that match a keyword and renders them as an HTML
 * page. queryWithKeyword collects annotation URIs and linked entity URIs. generateHTML then links
 * the entities and wraps each annotated character range of a fixed sample text in a highlighted
 * span, using offsets that getStart and getEnd parse out of the annotation URIs. doYourMagic
 * chains these two steps, and main prints the result for the first command-line argument. An
 * in-memory Jena model can be filled from classpath resources and written to a file, but every
 * query method sends its query to the remote endpoint rather than to that model.
 */
package test;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SPARQLEndpointTest {

    /**
     * Created empty by the constructor and changed only by loadModel, addModel and saveModel; none
     * of the query methods read it.
     */
    private Model model;
    // The SPARQL endpoint; the system property sparql.endpoint points it elsewhere
    private String sparqlEndpoint = System.getProperty("sparql.endpoint", "http://nlp2rdf.lod2.eu/hanne/sparql");

    public SPARQLEndpointTest() {
        model = ModelFactory.createDefaultModel();
    }

    /**
     * The path is resolved by Class.getResourceAsStream, so it is relative to this class's package
     * unless it starts with a slash. The model is cleared only after the stream opens, so a
     * missing resource throws and leaves the current statements untouched.
     */
    public void loadModel(String model) {
        InputStream inStream = getClass().getResourceAsStream(model);
        if (inStream != null) {
            this.model.removeAll();
            // A null base URI means relative URIs in the document are not resolved against any
            // base.
            this.model.read(inStream, null);
            try {
                inStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            throw new RuntimeException("cannot open ontology");
        }
    }

    /**
     * Parses the resource into a separate model first, so the existing statements are kept and the
     * new ones are merged in. A missing resource throws before anything is added.
     */
    public void addModel(String model) {
        Model newModel = ModelFactory.createDefaultModel();
        InputStream inStream = getClass().getResourceAsStream(model);
        if (inStream != null) {
            newModel.removeAll();
            newModel.read(inStream, null);
            try {
                inStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            throw new RuntimeException("cannot open ontology");
        }
        // A Jena model is a set of triples, so statements already present are not duplicated by
        // the merge.
        this.model.add(newModel);
    }

    /**
     * Writes the whole model with Jena's default serialization to big.rdf in the working
     * directory, replacing any earlier file.
     */
    public void saveModel(){

        FileOutputStream output = null;
        try {
            output = new FileOutputStream("big.rdf");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        this.model.write(output);
        try {
            output.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a fixed query for up to ten subject/label pairs to the endpoint and reads each label
     * as a literal string.
     */
    public void doTestQuery(){
        String res = null;
        StringBuffer queryStr =new StringBuffer();
        queryStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
        queryStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        queryStr.append("SELECT ?inst ?type \t\t WHERE\t{ \t\t\t\t?inst rdfs:label ?type.\t\t} LIMIT 10");
        Query query=QueryFactory.create(queryStr.toString());
        // The query goes over HTTP to the configured endpoint; closing in the finally block
        // releases the connection even if iteration throws.
        QueryExecution qexec = QueryExecutionFactory.sparqlService(sparqlEndpoint, query);
        try {
            ResultSet response = qexec.execSelect();
            while (response.hasNext()) {
                QuerySolution soln=response.nextSolution();
                Literal test=soln.getLiteral("?type");
                res=test.getString();
            }
        } finally  { qexec.close(); }
    }

    // Reads the start offset from a URI containing "offset_<start>_<end>_"
    public static int getStart(String uri){
        // Adding 7 skips the seven characters of "offset_". For example, "…offset_12_20_x" gives a
        // start of 12. The last occurrence is used, and the number must be followed by an
        // underscore or substring/parseInt throws.
        int offsetBegin=uri.lastIndexOf("offset_") + 7;
        int offsetEnd=uri.indexOf("_",offsetBegin);
        int res = Integer.parseInt(uri.substring(offsetBegin,offsetEnd));
        return res;
    }

    // Reads the end offset from a URI containing "offset_<start>_<end>_"
    public static int getEnd(String uri){
        int offsetBegin=uri.lastIndexOf("offset_") + 7;
        // Moves past the start number and its underscore. For the same "…offset_12_20_x" this
        // lands on "20", which is returned; a third underscore must follow it.
        offsetBegin=uri.indexOf("_",offsetBegin) + 1;
        int offsetEnd=uri.indexOf("_",offsetBegin);
        int res = Integer.parseInt(uri.substring(offsetBegin,offsetEnd));
        return res;
    }

    // Escapes a value for use inside a double-quoted SPARQL string literal
    private static String escapeLiteral(String value){
        // A null value is returned unchanged.
        if(value == null)
            return value;
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public String doYourMagic(String keyword){
        List<String> uriList = new ArrayList<>();
        List<String>dbPediaList = new ArrayList<>();
        List<RelatedPair> relatedList = new ArrayList<>();

        // Fills both lists in place; the annotation URIs come back sorted by start offset,
        // descending.
        queryWithKeyword(keyword, uriList, dbPediaList);

        return generateHTML(uriList, dbPediaList, relatedList);
    }

    private String generateHTML(List<String> uriList, List<String> dbPediaList, List<RelatedPair> relatedList){
        StringBuffer html = new StringBuffer();
        html.append("<html> <body> ");
        if(!dbPediaList.isEmpty()){
            // The first entity in result order is shown as the main link; every later one becomes
            // a "Did you mean" suggestion.
            html.append("Enities: <a href=\"" + dbPediaList.get(0) + "\">");
            html.append(dbPediaList.get(0) + "</a></br>");
        }
        if(dbPediaList.size() > 1){
            for(int i = 1; i < dbPediaList.size(); i++){
                html.append("Did you mean <a href=\"" + dbPediaList.get(i) + "\">" + dbPediaList.get(i));
                html.append("</a> ? </br>");
            }
        }

        StringBuffer text = new StringBuffer();
        // Annotation offsets index characters of exactly this string, so any edit to it shifts or
        // breaks every highlight.
        text.append("Mexico expects the U.S. to accelerate the disbursement of aid to strengthen its fight against drug gangs and put back on track a $1.4 billion program that has been hamstrung by delays in recent years, Foreign Affairs Minister Patricia Espinosa said. Espinosa, in an interview yesterday, said both U.S. President Barack Obama and Secretary of State Hillary Clinton promised to disburse $500 million this year in equipment and aid for police training as part of the bilateral Merida Initiative. Mexico expects to receive complete financing of the multi-year program by next year, she said. \"We got off to a slow start in part because this is a completely new cooperation plan,\" Espinosa, 52, said at Bloomberg's offices in Mexico City. \"We now see that it's advancing more quickly.\" U.S. anti-narcotics aid to Mexico suffered delays even as the death toll from President Felipe Calderon's crackdown on drug gangs surged to over 35,000 victims since he took office in 2006. Mexico received at least $480 million in U.S. aid under the program since it was signed in 2008 by Calderon and former President George W. Bush, with $380 million arriving between 2008 and 2010, according to data from the Foreign Ministry. The shortfall in U.S. assistance has delayed the delivery of equipment including polygraph machines and Black Hawk helicopters needed to combat drug traffickers. It has also delayed the training of Mexican officials, according to the GAO report. Until a year ago the U.S. had delivered only about 9 percent of the promised aid to Mexico and Central America because agencies involved lacked staff and funding, the U.S. Government Accountability Office said in a report in 2010.");

        List<Integer> ends = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        // Each annotation URI contributes one start and one end offset.
        for(String uri : uriList){
            ends.add(getEnd(uri));
            starts.add(getStart(uri));
        }
        Comparator<Integer> compar = new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // Descending order. Subtraction cannot overflow here because offsets are
                // non-negative string positions.
                return o2 - o1;
            }
        };
        // Starts and ends are sorted separately, so pairing between them is lost; the tags nest
        // correctly only when the ranges do not cross.
        Collections.sort(ends, compar);
        Collections.sort(starts, compar);
        int endIndex = 0;
        int startIndex = 0;
        // Offsets are sorted descending so inserting tags never shifts positions still to be handled
        while(startIndex != starts.size() || endIndex != ends.size()){

            // Once all starts are placed, only closing tags are left, and they are inserted from
            // right to left.
            if(startIndex == starts.size()){
                text.insert(ends.get(endIndex), "</span>");
                endIndex++;
            }
            else {
                if(endIndex == ends.size()){
                    text.insert(starts.get(startIndex), "<span style=\"background-color:green;\">");
                    startIndex++;
                }
                else {
                    // The larger position goes first. On a tie the opening tag is inserted first,
                    // so a later closing tag at the same index lands before it. For example,
                    // ranges 0–5 and 5–9 give "</span><span…>" at position 5.
                    if (ends.get(endIndex) > starts.get(startIndex)) {
                        text.insert(ends.get(endIndex), "</span>");
                        endIndex++;
                    } else{
                        text.insert(starts.get(startIndex), "<span style=\"background-color:green;\">");
                        startIndex++;
                    }
                }
            }
        }
        html.append(text);
        html.append("</body></html>");

        return html.toString();
    }

    /**
     * Uses a UNION of two patterns: annotations whose linked resource has a lexvo label equal to
     * the keyword, which binds ?dbpedia, and annotations whose anchor text equals the keyword,
     * which leaves ?dbpedia unbound. Both FROM clauses merge the two graphs into one default
     * graph.
     */
    public void queryWithKeyword(String keyword, List<String> uriList, List<String> dbPediaList){
    	StringBuffer queryStr =new StringBuffer();
    	queryStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
    	queryStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
        queryStr.append("PREFIX j.1: <http://ns.aksw.org/scms/annotations/> ");
        queryStr.append("PREFIX j.2: <http://nlp2rdf.lod2.eu/schema/string/> ");
        queryStr.append("PREFIX j.3: <http://purl.oclc.org/olia/olia.owl#> ");
        queryStr.append("PREFIX j.4: <http://nlp2rdf.lod2.eu/schema/sso/> ");
        queryStr.append("PREFIX j.5: <http://www.w3.org/2000/10/annotation-ns#> ");
        queryStr.append("PREFIX j.6: <http://ns.aksw.org/scms/> ");
        queryStr.append("PREFIX str:     <http://nlp2rdf.lod2.eu/schema/string/>");
        queryStr.append("prefix scms:    <http://ns.aksw.org/scms/>");

        queryStr.append("SELECT DISTINCT ?s ?dbpedia \t\t");
        queryStr.append(" FROM <http://nlp2rdf.org/new> \t\t");
        queryStr.append(" FROM <http://dbpedia.org/lexicon>\t\t");
        queryStr.append(" WHERE\t{ \t\t\t\t");
        queryStr.append("{ ?s scms:means ?dbpedia. \t\t\t\t");
        queryStr.append("?dbpedia <http://lexvo.org/ontology#label> ?o\t\t\t\t");
        // The keyword is escaped so that a quote or backslash in it cannot end the string literal
        // early.
        queryStr.append("FILTER (STR(?o)=\"" + escapeLiteral(keyword) + "\") ");
        queryStr.append("\t\t} UNION { ");
        queryStr.append("\t\t\t\t?s str:anchorOf ?z");
        queryStr.append("\t\t\t\tFILTER (STR(?z)=\"" + escapeLiteral(keyword) + "\"). ");
        queryStr.append("\t\t}");
        queryStr.append("}");

        Query query=QueryFactory.create(queryStr.toString());
        QueryExecution qexec = QueryExecutionFactory.sparqlService(sparqlEndpoint, query);
        try {
            ResultSet response = qexec.execSelect();
            while (response.hasNext()) {
                QuerySolution soln=response.nextSolution();
                String uri = soln.getResource("?s").getURI();
                // The contains check keeps the first occurrence and preserves result order, at the
                // cost of a linear scan per row.
                if(!uriList.contains(uri))
                    uriList.add(uri);
                // Rows from the anchor-text branch have ?dbpedia unbound, and getResource returns
                // null for those rows.
                if(soln.getResource("?dbpedia") == null)
                    continue;
                uri = soln.getResource("?dbpedia").getURI();
                if(!dbPediaList.contains(uri))
                    dbPediaList.add(uri);
            }
        } finally  { qexec.close(); }
    // Sorts by parsed start offset, descending, so every collected URI must contain a parseable
    // "offset_" section or the sort throws.
    Comparator<String> comp = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            return getStart(o2) - getStart(o1);
        }
    };

    Collections.sort(uriList, comp);

    }

    /**
     * Holds a resource URI together with the property URI that ties it to the keyword.
     */
    private static class RelatedPair{
        public String uri;
        public String property;
    }

    /**
     * Runs two queries. The first collects every resource linked by scms:means in the annotation
     * graph. The second finds lexicon triples whose object string equals the keyword, excluding
     * the two Spotlight score properties, and appends matches to relatedList.
     */
    public void findRelated(String keyword, List<String> dbPediaList, List<RelatedPair> relatedList){
        List<String> dbPediaListFull = new ArrayList<>();

        StringBuffer queryStr =new StringBuffer();
        queryStr.append("prefix scms: <http://ns.aksw.org/scms/>");
        queryStr.append("select distinct ?dbpedia \t\t");
        queryStr.append(" from <http://nlp2rdf.org/new> \t\t");
        queryStr.append(" where { \t\t\t");
        queryStr.append("?s scms:means ?dbpedia . \t\t");
        queryStr.append(" }");

        Query query = QueryFactory.create(queryStr.toString());
        String endpoint = sparqlEndpoint;
        QueryExecution qexec = QueryExecutionFactory.sparqlService(endpoint, query);
        try {
            ResultSet response = qexec.execSelect();
            while (response.hasNext()) {
                QuerySolution soln = response.nextSolution();
                // Rows with an unbound ?dbpedia are reported and skipped.
                if(soln.getResource("?dbpedia") == null){
                    System.out.println("Problem encountered: got null value");
                    continue;
                }
                String uri = soln.getResource("?dbpedia").getURI();
                // DISTINCT in the query already removes repeated URIs, so no contains check is
                // needed here.
                dbPediaListFull.add(uri);
            }
        } finally {
            qexec.close();
        }

        String dbPediaString = dbPediaList.isEmpty() ? null : dbPediaList.get(0);
        queryStr =new StringBuffer();
        queryStr.append("select ?s ?p \t\t");
        queryStr.append(" from <http://dbpedia.org/lexicon> \t\t");
        queryStr.append(" where {\t\t \t");
        queryStr.append("?s ?p ?o .\t\t\t");
        queryStr.append("FILTER(str(?o)=\"" + escapeLiteral(keyword) + "\"). " );
        queryStr.append("\tFilter (?p != <http://dbpedia.org/spotlight/score#uriCount> && ?p != <http://dbpedia.org/spotlight/score#uriProbability>). ");
        queryStr.append("}");

        query = QueryFactory.create(queryStr.toString());
        endpoint = "http://dbpedia.org/sparql";
        endpoint = sparqlEndpoint;
        qexec = QueryExecutionFactory.sparqlService(endpoint, query);
        try {
            ResultSet response = qexec.execSelect();
            while (response.hasNext()) {
                QuerySolution soln = response.nextSolution();
                Resource subject = soln.getResource("?s");
                Resource object = soln.getResource("?o");
                // Rows with neither variable bound are skipped before any pair is built.
                if(object == null && subject == null){
                    System.out.println("Both are null!!!");
                    continue;
                }
                if(object != null && subject != null)
                    System.out.println("Neither is null!!!");
                // A bound subject produces a pair straight away, and continue stops the object
                // branch from adding a second pair for the same row.
                if(subject != null){
                    RelatedPair rp = new RelatedPair();
                    rp.uri = subject.getURI();
                    rp.property = soln.getResource("?p").getURI();
                    relatedList.add(rp);
                    continue;
                }
                // An object is kept only when it also appears among the scms:means targets
                // gathered by the first query.
                if(object != null){
                    if(dbPediaListFull.contains(object.getURI())){
                        RelatedPair rp = new RelatedPair();
                        rp.uri = object.getURI();
                        rp.property = soln.getResource("?p").getURI();
                        relatedList.add(rp);
                        continue;
                    }
                }
            }
        } finally {
            qexec.close();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        SPARQLEndpointTest test1=new SPARQLEndpointTest();
        // The first command-line argument is the keyword; running with no arguments throws
        // ArrayIndexOutOfBoundsException.
        System.out.println(test1.doYourMagic(args[0]));
    }

}
