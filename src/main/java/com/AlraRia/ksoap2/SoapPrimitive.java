/*
 * Created by the envelope for each text-only reply element; callers such as CurrentInfo's text()
 * read it through toString.
 */
package com.AlraRia.ksoap2;

/**
 * A SOAP element that holds only text; toString() returns that text.
 */
public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
