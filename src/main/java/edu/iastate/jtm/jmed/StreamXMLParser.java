package edu.iastate.jtm.jmed;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.CharBuffer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Parse an XMLfile containing multiple instances of some major element.
 * <p>
 * Uses a character buffer to hold the stream contents.
 */
public class StreamXMLParser {
	/**
	 * A unit must end within one freshly filled buffer of this many chars, or it is reported as
	 * too small.
	 */
	private static final int DEF_BUFFER_SIZE = 2000000;

	/**
	 * With the defaults, a refill happens once the last unit ended past char 1,998,000.
	 */
	private static final int DEF_REFILL_ZONE = 2000;

	protected static Logger logger = Logger
			.getLogger("edu.iastate.jtm.jmed.StreamXMLParser");

	private CharBuffer buffer;

	private int bufferSize;

	private int bufferRefill;

	private Reader reader;

	private SAXReader saxParser;
	
	private int unitStart = -1;

	private int unitEnd = -1;

	private Matcher startMatcher;

	private Matcher endMatcher;

	private Matcher rootMatcher;

	private String rootName;

	private String header;

	private boolean eof;

	private boolean ignoreXmlError = true;

	private boolean outputPlain;

	protected Document unit;

	public StreamXMLParser() {
		// bufferSize must be set before setRefillZone, which derives the threshold from it.
		bufferSize = DEF_BUFFER_SIZE;
		setRefillZone(DEF_REFILL_ZONE);
		buffer = CharBuffer.allocate(bufferSize);
	}

	public void setSaxParser(SAXReader sp) {
		saxParser = sp;
	}

	/**
	 * Sets the patterns that would match the starting and ending (end tag)
	 * points of the minor elements.
	 */
	public void setUnitMatcher(Matcher startM, Matcher endM) {
		// Must be set before open, because every fill resets both matchers against the buffer.
		startMatcher = startM;
		endMatcher = endM;
		if (buffer.remaining() > 0) { // buffer has been allocated
			startMatcher.reset(buffer);
			endMatcher.reset(buffer);
		}
	}

	/**
	 * Sets the pattern that would match the starting tag of the major element.
	 * The header of the file and the root name are captured by groups 1 and 2.
	 */
	public void setRootMatcher(Matcher rm) {
		rootMatcher = rm;
	}

	public void setOutputPlain(boolean o) {
		outputPlain = o;
	}

	/** Sets size of automatic fill zone. */
	public void setRefillZone(int rf) {
		bufferRefill = bufferSize - rf;
	}

	public void setIgnoreXmlError(boolean i) {
		ignoreXmlError = i;
	}

	public boolean open(String filename, boolean parseHeader)
			throws IOException {
		return open(new File(filename), parseHeader);
	}

	public boolean open(String filename) throws IOException {
		return open(new File(filename), false);
	}

	public boolean open(File file, boolean parseHeader) throws IOException {
		close();

		String filename = file.getName();
		// The decompressor is chosen by extension only; all streams are decoded with the platform
		// default charset.
		if (filename.endsWith(".gz") || filename.endsWith(".GZ")) {
			GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(file));
			reader = new BufferedReader(new InputStreamReader(gzis));
		} else if (filename.endsWith(".zip") || filename.endsWith(".ZIP")) {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
			zis.getNextEntry(); // the first entry is read
			reader = new BufferedReader(new InputStreamReader(zis));
		} else {
			reader = new BufferedReader(new FileReader(file));
		}

		return open(parseHeader);
	}

	public boolean open(File file) throws IOException {
		return open(file, false);
	}

	public boolean open(InputStream s, boolean parseHeader) throws IOException {
		close();
		reader = new BufferedReader(new InputStreamReader(s));
		return open(parseHeader);
	}

	public boolean open(InputStream s) throws IOException {
		return open(s, false);
	}

	protected boolean open(boolean parseHeader) throws IOException {
		buffer.clear();

		// -1 keeps fillBuffer from compacting data left from a previous stream.
		unitEnd = -1;
		eof = false;
		fillBuffer();

		if (rootMatcher != null && parseHeader) {
			rootMatcher.reset(buffer);
			// lookingAt anchors at the start of the first buffer, so the root tag must lie within
			// it.
			if (rootMatcher.lookingAt()) {
				header = rootMatcher.group(1);
				rootName = rootMatcher.group(2);
			} else {
				rootName = null;
				header = null;
				System.err.println("Root element not found!!!");
			}
		}

		return true;
	}

	/**
	 * Parse the XML stream to get the next minor unit.
	 */
	public boolean nextUnit(boolean parse) throws DocumentException, IOException {
		if (reader == null) {
			return false;
		}

		boolean refill = false;
		// Compacting before the search makes room when the last unit ended near the buffer's end.
		if (unitEnd > bufferRefill && !eof) {
			refill = true;
		}

		while (true) {
			if (refill) {
				fillBuffer();
			}
			// Each search starts where the previous unit ended.
			if (!startMatcher.find(unitEnd)) {
				break;
			}
			unitStart = startMatcher.start();
			if (endMatcher.find(unitStart)) {
				unitEnd = endMatcher.end();

				if (outputPlain) {
					int length = unitEnd - unitStart;
					char[] ca = buffer.array();
					System.out.println(new String(ca, unitStart, length));
				}
				// With parse false, unit keeps its previous value.
				if (parse) {
					int length = unitEnd - unitStart;
					char[] ca = buffer.array();
					CharArrayReader car = new CharArrayReader(ca, unitStart, length);
					
					try {
						unit = saxParser.read(car);
					} catch (DocumentException e) {
						e.printStackTrace();
						if (ignoreXmlError) {
							car.close();
							// unitEnd is already past the bad unit, so the retry moves on to the
							// next one.
							return nextUnit(parse);
						} else {
							throw e;
						}
					}
					car.close();
				}
				return true;
			}
			// unitEnd is 0 right after a fill, so the unit did not end within a freshly filled
			// buffer. A truncated last unit at end of input ends here too.
			if (unitEnd <= 0) { // buffer too small
				System.err.println("!!!Buffer too small!!!");
				unit = null;
				return false;
			}
			// Otherwise drop what was consumed, read more and search again.
			refill = true;
		}
		unit = null;
		return false;
	}

	/**
	 * Delegates to this.nextUnit(true).
	 */
	public boolean nextUnit() throws DocumentException, IOException {
		return nextUnit(true);
	}

	public Element getUnit() {
		if (unit != null) {
			return unit.getRootElement();
		} else {
			return null;
		}
	}

	/**
	 * Return the number of children elements of the specified file.
	 * <p>
	 * <b>Note</b> the side effect of setting the stream to be the specified
	 * file.
	 */
	public int getUnitCount(File file) throws DocumentException, IOException {
		int unitCount = 0;
		open(file);
		while (nextUnit(false)) {
			unitCount++;
		}
		return unitCount;
	}

	/**
	 * Copies the read-in unit to the destination.
	 * 
	 * @param dst
	 *            The writer receiving the unit
	 * @return The number of characters written, or -1 on error
	 */
	public int copyUnit(Writer dst) {
		try {
			// Valid only until the next refill, which moves buffer contents.
			int length = unitEnd - unitStart;
			char[] ca = buffer.array();
			dst.write(ca, unitStart, length);
			return length;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private int fillBuffer() throws IOException {
		// compact discards chars before unitEnd and moves the rest to index 0, leaving position
		// just after the kept chars.
		if (unitEnd >= 0) {
			buffer.position(unitEnd);
			buffer.compact();
		}

		int totalBytes = 0;
		int oneRead = 0;
		char[] cArray = buffer.array();
		int offset = buffer.position();
		int length = buffer.limit() - offset;
		// read may return fewer chars than asked, so reading repeats until the buffer is full or
		// the stream ends.
		while (length > 0 && !eof) {
			oneRead = reader.read(cArray, offset, length);
			if (oneRead == -1) {
				eof = true;
				break;
			} else {
				length -= oneRead;
				offset += oneRead;
				totalBytes += oneRead;
			}
		}

		// Position 0 keeps CharSequence indices equal to array indices, which the array copies in
		// nextUnit and copyUnit rely on. The limit hides stale chars.
		buffer.position(0);
		buffer.limit(offset);

		logger.fine("Fill the buffer: " + totalBytes);
		// Kept data now starts at index 0.
		unitEnd = 0;
		startMatcher.reset(buffer);
		endMatcher.reset(buffer);
		return totalBytes;
	}

	public String getHeader() {
		return header;
	}

	public String getRootName() {
		return rootName;
	}

	public void close() {
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	public String getSingleField(String fieldName) {
		if (unit == null) {
			return null;
		}

		// fieldName is an XPath expression evaluated against the current unit.
		Node field = unit.selectSingleNode(fieldName);
		if (field != null) {
			return field.getText();
		} else {
			return null;
		}
	}
}
