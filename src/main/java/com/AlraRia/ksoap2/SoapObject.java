/*
 * Holds an element name and two parallel lists, where index i of names matches index i of values.
 * The envelope writes a request by walking these lists in order and builds a reply by appending
 * each child element it reads.
 */
package com.AlraRia.ksoap2;

import java.util.ArrayList;

/**
 * A SOAP element with named child properties: a request (method name and arguments) or a
 * structured value in a reply. Properties keep their insertion order and names may repeat (list
 * items).
 */
public class SoapObject {
	final String namespace;
	final String name;
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		// A null namespace becomes an empty string, because writeElement calls length() on it.
		this.namespace = namespace == null ? "" : namespace;
		this.name = name;
	}

	/**
	 * Appends a property; value may be an Integer, Long, Boolean, String, SoapObject, SoapPrimitive
	 * or null.
	 */
	public void addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
	}

	/**
	 * Returns the property at index (a SoapObject, a SoapPrimitive or null); an index out of range
	 * throws IndexOutOfBoundsException.
	 */
	public Object getProperty(int index) {
		return values.get(index);
	}

	/**
	 * Returns the first property with this name, or null when there is none.
	 */
	public Object getProperty(String name) {
		// This is a linear search, so with repeated names only the first is found; list items have
		// to be read by index.
		int i = names.indexOf(name);
		return i < 0 ? null : values.get(i);
	}

	public int getPropertyCount() {
		return values.size();
	}

	/**
	 * Package-private because only the envelope needs property names, to name each written
	 * element.
	 */
	String getPropertyName(int index) {
		return names.get(index);
	}
}
