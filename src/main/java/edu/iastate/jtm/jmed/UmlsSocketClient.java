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
    private static final Matcher paramMatcher = Pattern.compile("%(\\d+)%").matcher("");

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
            // Read until the end of the file; an empty file gives an empty template.
            int chars = 0;
            for (int n; (n = reader.read(responseBuffer.array(), chars, responseBuffer.capacity() - chars)) > 0; )
                chars += n;
            reader.close();
            responseBuffer.limit(chars);
            queryTemplate = responseBuffer.toString();

            paramMatcher.reset(queryTemplate);
            // Counts the distinct indices: a template using %0% twice needs one argument.
            while (paramMatcher.find()) {
                numParam = Math.max(numParam, Integer.parseInt(paramMatcher.group(1)) + 1);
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
        if (server == null) // no connection was opened
            return;
        try {
            server.close();
            toServer.close();
            fromServer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void sendQuery(String[] args) {
        if (queryTemplate == null || toServer == null) {
            System.err.println("Query template or server not available.");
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
            // quoteReplacement keeps '$' and '\' in args[i] literal.
            query = query.replaceAll("%" + i + "%", Matcher.quoteReplacement(args[i]));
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
            String previous = "";
            // Stops at end of stream or at the end marker; either way querySent is reset.
            while (chars >= 0) {
                // Only the chars from this read become the string.
                responseBuffer.limit(chars);
                String response = responseBuffer.toString();
                System.out.print(response);
                
                // The last char of the chunk before is put in front, so a marker split between two
                // reads is found too.
                endMatcher.reset(previous + response);
                previous = response.substring(chars - 1);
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
