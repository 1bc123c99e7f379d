package com.AlraRia.ksoap2;

/**
 * A SOAP element that holds only text; toString() returns that text.
 */
public class SoapPrimitive {
	final String namespace;
	final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
