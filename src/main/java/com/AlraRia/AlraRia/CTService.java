/*
 * Sends named operations to a SOAP web service and returns the parsed response. Each
 * sendWebServiceMethod overload builds a request for the operation and adds zero to five
 * name/value properties in argument order. It forms the SOAP action from a fixed prefix plus the
 * operation name, then passes both to soapTalk, which makes the network call. Failures come back
 * as null, with the reason left in the shared static error field.
 */
package com.AlraRia.AlraRia;

import com.AlraRia.ksoap2.KeepAliveHttpTransportSE;
import com.AlraRia.ksoap2.SoapObject;
import com.AlraRia.ksoap2.SoapSerializationEnvelope;

public class CTService {
	/**
	 * Namespace of every request element; package-visible so other classes in the package can use
	 * it.
	 */
	final static String NAMESPACE = "http://AlraRia.com/WebService/2009/07";
	private final static String URL = ":8731/AlraRia/WebServices/2009/07";
	private final static String SOAP_ACTION = "http://AlraRia.com/WebService/2009/07/ISystemSvc/";

	/**
	 * Passed to the transport on every call; it is not final, so a new value applies to calls made
	 * afterwards.
	 */
	static int SOAP_TIMEOUT = 30000;
	/**
	 * Holds the exception text of the most recent failed call; a successful call does not reset
	 * it.
	 */
	static String error = "";

	/**
	 * Used for operations that take no parameters.
	 */
	public static Object sendWebServiceMethod(String methodMessage) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		String soapAction = SOAP_ACTION + methodMessage;
		return soapTalk(Request, soapAction);
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object firstValue) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, firstValue);
		String soapAction = SOAP_ACTION + methodMessage;
		return soapTalk(Request, soapAction);
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object firstValue,
			String secondPropertyName, Object secondValue) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, firstValue);
		Request.addProperty(secondPropertyName, secondValue);
		String soapAction = SOAP_ACTION + methodMessage;
		return soapTalk(Request, soapAction);
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object firstValue,
			String secondPropertyName, Object secondValue, String thirdPropertyName, Object thirdValue) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, firstValue);
		Request.addProperty(secondPropertyName, secondValue);
		Request.addProperty(thirdPropertyName, thirdValue);
		String soapAction = SOAP_ACTION + methodMessage;
		return soapTalk(Request, soapAction);
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object firstValue,
			String secondPropertyName, Object secondValue, String thirdPropertyName, Object thirdValue,
			String fourthPropertyName, Object fourthValue) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, firstValue);
		Request.addProperty(secondPropertyName, secondValue);
		Request.addProperty(thirdPropertyName, thirdValue);
		Request.addProperty(fourthPropertyName, fourthValue);
		String soapAction = SOAP_ACTION + methodMessage;
		return soapTalk(Request, soapAction);
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object firstValue,
			String secondPropertyName, Object secondValue, String thirdPropertyName, Object thirdValue,
			String fourthPropertyName, Object fourthValue, String fifthPropertyName, Object fifthValue) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, firstValue);
		Request.addProperty(secondPropertyName, secondValue);
		Request.addProperty(thirdPropertyName, thirdValue);
		Request.addProperty(fourthPropertyName, fourthValue);
		Request.addProperty(fifthPropertyName, fifthValue);
		String soapAction = SOAP_ACTION + methodMessage;
		return soapTalk(Request, soapAction);
	}

	/**
	 * Wraps the request in a SOAP 1.1 envelope with the dotNet flag set, posts it, and returns the
	 * envelope's response. On any exception it stores the exception text in error and returns
	 * null.
	 */
	static Object soapTalk(SoapObject Request, String soapAction) {
		Object response = null;

		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(Request);

		// A new transport is built for each call, so a changed serverIP is picked up on the next
		// request.
		KeepAliveHttpTransportSE transport = new KeepAliveHttpTransportSE("http://" + ViewByRoom.serverIP + URL, SOAP_TIMEOUT);

		try {
			transport.call(soapAction, soapEnvelope);
			response = soapEnvelope.getResponse();
		} catch (Exception e) {
			error = e.toString();
		}

		return response;
	}

}
