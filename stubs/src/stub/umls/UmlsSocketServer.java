/*
 * Stand-in for the UMLS Knowledge Source socket server (port 8042), which cannot be reached here
 * (stubs/hosts points umlsks.nlm.nih.gov at this machine). It reads one XML request up to the
 * closing tag of its root element (the client sends no line end and keeps the connection open),
 * answers from the concept table (ConceptTable), ends the answer with %% and closes.
 *
 * Start: java -cp CLASSPATH stub.umls.UmlsSocketServer [port]
 */
package stub.umls;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UmlsSocketServer {
	private static final Pattern ROOT = Pattern.compile("<([A-Za-z_][\\w.:-]*)[^>]*?(/?)>");

	private final ServerSocket server;

	public UmlsSocketServer(int port) throws IOException {
		server = new ServerSocket(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Serves connections in a background thread. */
	public void start() {
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "umls-stand-in").start();
	}

	public static void main(String[] args) throws IOException {
		UmlsSocketServer s = new UmlsSocketServer(args.length > 0 ? Integer.parseInt(args[0]) : 8042);
		s.start();
		System.out.println("UMLS socket stand-in on port " + s.getPort());
	}

	private void serve(Socket socket) {
		try {
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder request = new StringBuilder();
			String end = null;
			int c;
			while ((c = in.read()) >= 0) {
				request.append((char) c);
				if (end == null) {
					Matcher m = ROOT.matcher(request.toString().replaceAll("<\\?.*?\\?>|<!--.*?-->", ""));
					if (m.find()) {
						if (m.group(2).length() > 0)
							break;
						end = "</" + m.group(1) + ">";
					}
				} else if (c == '>' && request.toString().endsWith(end)) {
					break;
				}
			}
			if (request.toString().trim().length() > 0) {
				String answer;
				try {
					answer = new ConceptTable().answer(ConceptTable.parse(request.toString()));
				} catch (Exception e) {
					answer = "<Error>" + e.getMessage() + "</Error>\n";
				}
				OutputStream out = socket.getOutputStream();
				out.write((answer + "%%").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
