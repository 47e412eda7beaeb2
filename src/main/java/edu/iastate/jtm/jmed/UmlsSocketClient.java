package edu.iastate.jtm.jmed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an XML-based query template, sends the query to the umls server through
 * its socket port, and prints the result to the console.
 */
public class UmlsSocketClient {
    private static final Matcher paramMatcher = Pattern.compile("%\\d+%").matcher("");

    /**
     * A response is complete when a chunk read from the server ends with %%.
     */
    protected static final Matcher endMatcher = Pattern.compile("%%$").matcher("");

    private static final String HOST = "umlsks.nlm.nih.gov";

    private static final int PORT = 8042;

    private String queryTemplate;

    private int numParam;

    private Socket server;

    private PrintStream toServer;

    protected boolean querySent;

    protected BufferedReader fromServer;

    /**
     * Also holds the template text while the constructor reads it.
     */
    protected CharBuffer responseBuffer = CharBuffer.allocate(5000000);

    /**
     * Reads the provided file as a query template and opens a connection.
     */
    public UmlsSocketClient(File template) {
        try {
            FileReader reader = new FileReader(template);
            // A single read call; only the chars it returns become the template.
            int chars = reader.read(responseBuffer.array());
            reader.close();
            responseBuffer.limit(chars);
            queryTemplate = responseBuffer.toString();

            paramMatcher.reset(queryTemplate);
            // Counts occurrences, not distinct indices: a template using %0% twice needs two
            // arguments.
            while (paramMatcher.find()) {
                numParam++;
            }

            server = new Socket(HOST, PORT);
            toServer = new PrintStream(server.getOutputStream(), true);
            fromServer = new BufferedReader(new InputStreamReader(server
                    .getInputStream()));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void close() {
        try {
            server.close();
            toServer.close();
            fromServer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void sendQuery(String[] args) {
        if (queryTemplate == null) {
            System.err.println("Query template not available.");
            return;
        }

        // The argument count must equal numParam exactly.
        if (args == null || args.length != numParam) {
            System.err.println("Incompatible number of arguments.");
            return;
        }

        String query = queryTemplate;
        int n = args.length;
        for (int i = 0; i < n; i++) {
            // Each args[i] is a regex replacement string, so '$' and '\' in it are not taken
            // literally.
            query = query.replaceAll("%" + i + "%", args[i]);
        }

        toServer.print(query);
        querySent = true;
    }

    public void processResponse() {
        // Nothing is read unless a query was sent since the last response.
        if (!querySent) {
            return;
        }

        try {
            responseBuffer.clear();
            int chars = fromServer.read(responseBuffer.array());
            // Stops at end of stream or at the end marker; either way querySent is reset.
            while (chars >= 0) {
                // Only the chars from this read become the string.
                responseBuffer.limit(chars);
                String response = responseBuffer.toString();
                System.out.print(response);
                
                endMatcher.reset(response);
                // The marker is checked in each chunk alone.
                if (endMatcher.find()) {
                    break;
                }
                responseBuffer.clear();
                chars = fromServer.read(responseBuffer.array());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        querySent = false;
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Need two arguments: query template file, and query arguments.");
            return;
        }

        UmlsSocketClient usc = new UmlsSocketClient(new File(args[0]));

        // Every argument after the template file is one query parameter.
        String[] params = new String[args.length - 1];
        int n = args.length - 1;
        for (int i = 0; i < n; i++) {
            params[i] = args[i + 1];
        }

        long start = System.currentTimeMillis();
        usc.sendQuery(params);
        usc.processResponse();
        usc.close();
        long end = System.currentTimeMillis();
        System.out.println("Total time (ms): " + (end - start));
    }
}
