package com.solsavia.randomQuestions;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Host part, not app code: Robolectric has no native Expat, which android.util.Xml.parse uses on a
 * device, so under Robolectric the stream is parsed by the JDK's namespace-aware SAX parser, which
 * reports elements the way Xml.parse does.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace-aware, so elements reach the handler with URI and local name as Xml.parse
			// gives them.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			InputSource source = new InputSource(in);
			// Xml.Encoding names use underscores while SAX expects hyphens: UTF_8 becomes "UTF-8".
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// The method may only throw IOException or SAXException, so a configuration failure is
			// wrapped.
			throw new SAXException(e);
		}
	}
}
