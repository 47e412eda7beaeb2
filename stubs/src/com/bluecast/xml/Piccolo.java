/*
 * Stand-in for the Piccolo SAX parser, which no package registry serves. It is a SAX2 XMLReader
 * that hands all work to the JDK's own SAX parser, namespace aware, and loads no external DTD.
 */
package com.bluecast.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Each XMLReader call is passed unchanged to the one JDK reader built in the constructor, so
 * features, properties and handlers set here act on that reader, and its exceptions reach the
 * caller as they are.
 */
public class Piccolo implements XMLReader {
	private final XMLReader reader;

	public Piccolo() throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			reader = factory.newSAXParser().getXMLReader();
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		return reader.getFeature(name);
	}

	public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
		reader.setFeature(name, value);
	}

	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
		return reader.getProperty(name);
	}

	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
		reader.setProperty(name, value);
	}

	public void setEntityResolver(EntityResolver resolver) { reader.setEntityResolver(resolver); }

	public EntityResolver getEntityResolver() { return reader.getEntityResolver(); }

	public void setDTDHandler(DTDHandler handler) { reader.setDTDHandler(handler); }

	public DTDHandler getDTDHandler() { return reader.getDTDHandler(); }

	public void setContentHandler(ContentHandler handler) { reader.setContentHandler(handler); }

	public ContentHandler getContentHandler() { return reader.getContentHandler(); }

	public void setErrorHandler(ErrorHandler handler) { reader.setErrorHandler(handler); }

	public ErrorHandler getErrorHandler() { return reader.getErrorHandler(); }

	public void parse(InputSource input) throws IOException, SAXException { reader.parse(input); }

	public void parse(String systemId) throws IOException, SAXException { reader.parse(systemId); }
}
