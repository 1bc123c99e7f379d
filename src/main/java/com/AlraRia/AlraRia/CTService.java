package com.AlraRia.AlraRia;

import com.AlraRia.ksoap2.KeepAliveHttpTransportSE;
import com.AlraRia.ksoap2.SoapObject;
import com.AlraRia.ksoap2.SoapSerializationEnvelope;

/**
 * Static helpers that wrap a web-service method name and up to five named arguments in a SOAP
 * request and send it to the server at ViewByRoom.serverIP.
 */
public class CTService {
	final static String NAMESPACE = "http://AlraRia.com/WebService/2009/07";
	private final static String URL = ":8731/AlraRia/WebServices/2009/07";
	/**
	 * The SOAP action header is this prefix plus the method name, e.g.
	 * "...ISystemSvc/SetZonePower".
	 */
	private final static String SOAP_ACTION = "http://AlraRia.com/WebService/2009/07/ISystemSvc/";

	static int SOAP_TIMEOUT = 30000;
	/**
	 * Text of the most recent failure; a later successful call does not clear it.
	 */
	static String error = "";

	public static Object sendWebServiceMethod(String methodMessage) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		String soapAction = SOAP_ACTION + methodMessage;
		Object result = soapTalk(Request, soapAction);
		return result;
	}

	/**
	 * Properties are added in argument order, which is the order they are serialized in the
	 * request.
	 */
	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object envelopeObjectA) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, envelopeObjectA);
		String soapAction = SOAP_ACTION + methodMessage;
		Object result = soapTalk(Request, soapAction);
		return result;
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object envelopeObjectA,
			String secondPropertyName, Object envelopeObjectB) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, envelopeObjectA);
		Request.addProperty(secondPropertyName, envelopeObjectB);
		String soapAction = SOAP_ACTION + methodMessage;
		Object result = soapTalk(Request, soapAction);
		return result;
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object envelopeObjectA,
			String secondPropertyName, Object envelopeObjectB, String thirdPropertyName, Object envelopeObjectC) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, envelopeObjectA);
		Request.addProperty(secondPropertyName, envelopeObjectB);
		Request.addProperty(thirdPropertyName, envelopeObjectC);
		String soapAction = SOAP_ACTION + methodMessage;
		Object result = soapTalk(Request, soapAction);
		return result;
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object envelopeObjectA,
			String secondPropertyName, Object envelopeObjectB, String thirdPropertyName, Object envelopeObjectC,
			String fourthPropertyName, Object envelopeObjectD) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, envelopeObjectA);
		Request.addProperty(secondPropertyName, envelopeObjectB);
		Request.addProperty(thirdPropertyName, envelopeObjectC);
		Request.addProperty(fourthPropertyName, envelopeObjectD);
		String soapAction = SOAP_ACTION + methodMessage;
		Object result = soapTalk(Request, soapAction);
		return result;
	}

	public static Object sendWebServiceMethod(String methodMessage, String firstPropertyName, Object envelopeObjectA,
			String secondPropertyName, Object envelopeObjectB, String thirdPropertyName, Object envelopeObjectC,
			String fourthPropertyName, Object envelopeObjectD, String fifthPropertyName, Object envelopeObjectE) {
		SoapObject Request = new SoapObject(NAMESPACE, methodMessage);
		Request.addProperty(firstPropertyName, envelopeObjectA);
		Request.addProperty(secondPropertyName, envelopeObjectB);
		Request.addProperty(thirdPropertyName, envelopeObjectC);
		Request.addProperty(fourthPropertyName, envelopeObjectD);
		Request.addProperty(fifthPropertyName, envelopeObjectE);
		String soapAction = SOAP_ACTION + methodMessage;
		Object result = soapTalk(Request, soapAction);
		return result;
	}

	/**
	 * Returns the response object, or null if anything fails; the exception text is then left in
	 * error.
	 */
	static Object soapTalk(SoapObject Request, String soapAction) {
		Object resultEnvelope = null;

		// 110 = SOAP 1.1
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
		// Set for a .NET service, which expects ksoap2's dotNet encoding.
		soapEnvelope.dotNet = true;
		soapEnvelope.setOutputSoapObject(Request);

		// A new transport is built for each call, so a changed serverIP or SOAP_TIMEOUT applies to
		// the next request.
		KeepAliveHttpTransportSE aht = new KeepAliveHttpTransportSE("http://" + ViewByRoom.serverIP + URL, SOAP_TIMEOUT);

		try {
			aht.call(soapAction, soapEnvelope);
			resultEnvelope = soapEnvelope.getResponse();
		} catch (Exception e) {
			error = e.toString();
		}

		return resultEnvelope;
	}

}
