/*
 * Builds and reads SOAP 1.1 messages around SoapObject trees. For a request, setOutputSoapObject
 * stores the object, and write emits Envelope, an empty Header, and Body with the object
 * serialized recursively. For a reply, parse skips everything except Body and turns Body's first
 * child into a tree of SoapObject, SoapPrimitive and null values. bodyIn is the shared result:
 * parse clears it, then sets it to that tree or to a Fault's IOException, and getResponse and the
 * transport read it.
 */
package com.AlraRia.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope: write() puts the output object in an Envelope/Body, parse() reads a reply
 * Envelope and sets bodyIn to the SoapObject of Body's first child (or, for a Fault, to an
 * IOException that getResponse() throws).
 */
public class SoapSerializationEnvelope {
	public static final int VER11 = 110;
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * When true, property elements are written in their object's namespace, as .NET expects.
	 */
	public boolean dotNet;
	public Object bodyIn;
	SoapObject bodyOut;

	/** version is the SOAP version (VER11, 110); only SOAP 1.1 is spoken. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Returns bodyIn's first property (a SoapObject or SoapPrimitive), or null when it has none;
	 * throws when the reply was a Fault.
	 */
	public Object getResponse() throws IOException {
		if (bodyIn instanceof IOException)
			throw (IOException) bodyIn;
		// parse always wraps a text-only body in a SoapObject, so a body with no children returns
		// null here instead of failing.
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).getPropertyCount() == 0)
			return null;
		return ((SoapObject) bodyIn).getProperty(0);
	}

	public void write(XmlSerializer s) throws IOException {
		// The prefixes are set before Envelope's start tag so that the serializer declares them on
		// that element.
		s.setPrefix("i", XSI);
		s.setPrefix("v", ENV);
		s.startTag(ENV, "Envelope");
		s.startTag(ENV, "Header");
		s.endTag(ENV, "Header");
		s.startTag(ENV, "Body");
		if (bodyOut != null)
			writeElement(s, bodyOut.namespace, bodyOut.name, bodyOut);
		s.endTag(ENV, "Body");
		s.endTag(ENV, "Envelope");
	}

	private void writeElement(XmlSerializer s, String ns, String name, Object value) throws IOException {
		// Without dotNet, every property element is written with no namespace.
		String childNs = dotNet && value instanceof SoapObject ? ((SoapObject) value).namespace : "";
		if (childNs.length() > 0 && !childNs.equals(ns))
			s.getPrefix(childNs, true); // declare the children's namespace once, on this element
		s.startTag(ns, name);
		if (value == null) {
			// A null value is written as an empty element marked nil, which readElement turns back
			// into null.
			s.attribute(XSI, "nil", "true");
		} else if (value instanceof SoapObject) {
			SoapObject o = (SoapObject) value;
			for (int i = 0; i < o.getPropertyCount(); i++)
				writeElement(s, childNs, o.getPropertyName(i), o.getProperty(i));
		} else {
			// Integer, Long, Boolean and String values are written via toString; for example,
			// Boolean.TRUE becomes true.
			s.text(value.toString());
		}
		s.endTag(ns, name);
	}

	/**
	 * Reads a whole Envelope from p; elements are matched by local name.
	 */
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		// bodyIn is cleared first, so a reply with no Body or an empty Body leaves it null and
		// getResponse returns null.
		bodyIn = null;
		// Moves to the root start tag; its name is not checked.
		p.nextTag(); // Envelope
		// Each child of Envelope other than Body, such as Header, is skipped whole; the loop ends
		// at Envelope's end tag.
		while (p.nextTag() == XmlPullParser.START_TAG) {
			if (!localName(p.getName()).equals("Body")) {
				skip(p);
				continue;
			}
			if (p.nextTag() != XmlPullParser.START_TAG)
				return; // empty Body
			String name = localName(p.getName());
			String ns = p.getNamespace();
			Object body = readElement(p);
			if (name.equals("Fault")) {
				SoapObject f = body instanceof SoapObject ? (SoapObject) body : new SoapObject(ns, name);
				// faultcode and faultstring are looked up by local name; a missing one shows as
				// null in the message.
				bodyIn = new IOException("SOAP Fault " + f.getProperty("faultcode") + ": " + f.getProperty("faultstring"));
			} else {
				// A text-only or nil body element is replaced by an empty SoapObject of the same
				// name, so bodyIn is only ever null, a SoapObject or an IOException.
				bodyIn = body instanceof SoapObject ? body : new SoapObject(ns, name);
			}
			// Only Body's first child is read; the rest of the document is left unparsed.
			return;
		}
	}

	/**
	 * Reads the element p is on, through its end tag: a SoapObject when it has child elements, null
	 * when it has xsi:nil="true", else a SoapPrimitive of its text.
	 */
	private Object readElement(XmlPullParser p) throws IOException, XmlPullParserException {
		String ns = p.getNamespace();
		String name = localName(p.getName());
		boolean nil = false;
		for (int i = 0; i < p.getAttributeCount(); i++)
			if (localName(p.getAttributeName(i)).equals("nil") && "true".equals(p.getAttributeValue(i)))
				nil = true;
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		int event;
		// Text and child elements may be mixed; the text is used only when the element has no
		// child elements.
		while ((event = p.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				// The SoapObject is created on the first child, so an element with children is
				// never returned as a primitive.
				if (obj == null)
					obj = new SoapObject(ns, name);
				String childName = localName(p.getName());
				obj.addProperty(childName, readElement(p));
			} else if (event == XmlPullParser.TEXT) {
				text.append(p.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document in " + name);
			}
		}
		// nil takes precedence over any content, and it is applied only after the loop so the
		// parser still ends on this element's end tag.
		if (nil)
			return null;
		// An empty element without nil gives a SoapPrimitive of "", not null.
		return obj != null ? obj : new SoapPrimitive(text.toString());
	}

	private void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		// Starts on a start tag at depth 1 and returns once its matching end tag has been
		// consumed.
		for (int depth = 1; depth > 0;) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unexpected end of document");
		}
	}

	private static String localName(String name) {
		// With no colon, indexOf returns -1 and the whole name is kept; "s:Body" gives "Body".
		return name.substring(name.indexOf(':') + 1);
	}
}
