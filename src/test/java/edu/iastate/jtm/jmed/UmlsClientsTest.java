package edu.iastate.jtm.jmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.iastate.jtm.StandIns;
import gov.nih.nlm.kss.util.XMLException;
import stub.umls.UmlsSocketServer;

/** C6 and C7: the UMLS clients against the KSS API stand-in and the socket stand-in. */
public class UmlsClientsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void queryClientFillsTheTemplateAndGetsTheMatchingConcepts() throws Exception {
		UmlsQueryClient client = new UmlsQueryClient("stubs/umls/find-concepts.xml");
		String answer = new String(client.query(new String[] { "rats", "xylophone" }));
		assertTrue(answer.contains("<CUI>C0034693</CUI><PreferredName>Rattus norvegicus</PreferredName>"));
		assertEquals(1, answer.split("<Concept ").length - 1);
		assertEquals(0, new UmlsQueryClient("missing.xml").query(new String[] { "rat" }).length);

		File broken = tmp.newFile("broken.xml");
		Files.write(broken.toPath(), "<findConcepts><term>%0%</findConcepts>".getBytes());
		try {
			new UmlsQueryClient(broken.getPath()).query(new String[] { "rat" });
			throw new AssertionError("a request that is not XML was answered");
		} catch (XMLException e) {
			// refused, as the server refuses it
		}
	}

	@Test
	public void socketClientSendsOneArgumentPerPlaceholderAndReadsUpToTheEndMark() throws Exception {
		try {
			new UmlsSocketServer(8042).start();
		} catch (BindException e) {
			// a stand-in started by hand already listens on 8042
		}
		UmlsSocketClient client = new UmlsSocketClient(new File("stubs/umls/find-concept.xml"));
		client.sendQuery(new String[] { "one", "two" });
		assertFalse(client.querySent);
		client.sendQuery(new String[] { "barley" });
		String out = StandIns.stdout(() -> client.processResponse());
		client.close();
		assertTrue(out.contains("<Concept term=\"barley\"><CUI>C0020114</CUI>"));
		assertTrue(out.endsWith("%%"));
		// a missing template is reported, and the client ends without a connection to close
		UmlsSocketClient.main(new String[] { "stubs/umls/missing.xml", "barley" });
	}
}
