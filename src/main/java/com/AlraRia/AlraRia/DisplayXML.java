/*
 * Parses an XML string with the JDK DOM parser and returns up to four text values found under the
 * child elements of each "line" element, in document order. The escaped ampersand is swapped for a
 * placeholder before parsing and swapped back in each value afterwards. parseXML returns null on
 * any failure, and getMetadata passes that on as a null list instead of an empty one.
 */
package com.AlraRia.AlraRia;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DisplayXML {
	
	/**
	 * Upper bound on collected values; each of the three nested loops also tests it, so collection
	 * stops as soon as the fourth value is added.
	 */
	private static final int NO_OF_METADATA_LINES = 4;
	
	public static ArrayList<String> getMetadata(String xmlString) {
		ArrayList<String> meta = new ArrayList<String>();

		// fix the metadata so that & is only ampersands
		Document displayDoc = parseXML(xmlString.replaceAll("&amp;", " aanndd "));

		// A failed parse yields null here, not an empty list, so callers must check for null.
		if (displayDoc == null) {
			meta = null;
		} else {
			NodeList lines = displayDoc.getElementsByTagName("line");

			int metaCount = 0;
			for (int lineIndex = 0; lineIndex < lines.getLength() && metaCount < NO_OF_METADATA_LINES; lineIndex++) {
				Node lineElement = lines.item(lineIndex);
				if (lineElement.getNodeType() == Node.ELEMENT_NODE) {
					NodeList lineChildren = lineElement.getChildNodes();
					for (int childIndex = 0; childIndex < lineChildren.getLength() && metaCount < NO_OF_METADATA_LINES; childIndex++) {
						Node childNode = lineChildren.item(childIndex);
						if (childNode.getNodeType() == Node.ELEMENT_NODE) {
							NodeList metaNodes = childNode.getChildNodes();
							// metaCount rises once per child node of the inner element, so it
							// counts nodes taken rather than "line" elements visited.
							for (int metaIndex = 0; metaIndex < metaNodes.getLength() && metaCount < NO_OF_METADATA_LINES; metaIndex++, metaCount++) {
								Node metaNode = metaNodes.item(metaIndex);

								// fix metadata to have ands and not ampersands
								meta.add(metaNode.getNodeValue().replaceAll(
										" aanndd ", " & "));
							}
						}
					}
				}
			}
		}

		return meta;
	}

	/**
	 * Builds a DOM Document from an in-memory string; every configuration, parse or read exception
	 * is swallowed and the method returns null.
	 */
	static Document parseXML(String xml) {
		Document document = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// don't resolve external entities, where the parser allows turning them off
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}

		// A builder is created per call, so the factory settings above apply to this parse only.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		}

		return document;
	}

}
