/*
 * Sends requests through one default Apache client shared by the whole process, adding a system
 * signature header only when the caller marks the request context. Responses are then checked with
 * isSuccess and read with getResponseAs, which picks byte, text or JSON decoding from the class it
 * is asked for. Reading the body goes through EntityUtils, which reads the entity's stream, so a
 * streamed body can be read only once.
 */
package com.zoho.queue.shaded.common.util.http;

import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.util.sf.SecurityFrameworkFactory;
import com.zoho.queue.shaded.org.apache.http.HttpResponse;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.queue.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.queue.shaded.org.apache.http.impl.client.CloseableHttpClient;
import com.zoho.queue.shaded.org.apache.http.impl.client.HttpClients;
import com.zoho.queue.shaded.org.apache.http.util.EntityUtils;

import java.nio.charset.StandardCharsets;

/**
 * Runs HTTP requests on one shared client, signing those whose context asks for an ISC signature.
 */
public class ConnectionUtil {

	public static final String NEED_ISC_SIGNATURE_ATTRIBUTE = "com.zoho.queue.shaded.need.isc.signature";

	/**
	 * Shared by all calls; HttpClients.createDefault gives default connection pooling and
	 * timeouts.
	 */
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

	/**
	 * With the context attribute NEED_ISC_SIGNATURE_ATTRIBUTE set to TRUE, the request carries
	 * "Authorization: SystemAuth <signature>"; a signature that cannot be made fails the request.
	 */
	public static HttpResponse execute(HttpRequestBase request, HttpClientContext context) throws Exception {
		// Only Boolean.TRUE counts; the string "true" or an absent attribute sends the request
		// unsigned.
		if (Boolean.TRUE.equals(context.getAttribute(NEED_ISC_SIGNATURE_ATTRIBUTE))) {
			request.setHeader("Authorization", "SystemAuth " + SecurityFrameworkFactory.sign());
		}
		return HTTP_CLIENT.execute(request, context);
	}

	public static boolean isSuccess(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		// Any 2xx counts, e.g. 200 and 204; 1xx, 3xx and every error status give false.
		return statusCode >= 200 && statusCode < 300;
	}

	/**
	 * Reads the body as byte[], String or JSONObject; null when there is no body.
	 */
	public static <V> V getResponseAs(HttpResponse response, Class<V> returnTypeClass) throws Exception {
		if (response.getEntity() == null) {
			return null;
		}
		if (returnTypeClass == byte[].class) {
			return returnTypeClass.cast(EntityUtils.toByteArray(response.getEntity()));
		}
		// For any class other than byte[] the body is first decoded as UTF-8 text; for any class
		// other than JSONObject, the cast then throws ClassCastException unless that class accepts
		// a String.
		String body = getResponseAsString(response);
		if (returnTypeClass == JSONObject.class) {
			return returnTypeClass.cast(new JSONObject(body));
		}
		return returnTypeClass.cast(body);
	}

	public static String getResponseAsString(HttpResponse response) throws Exception {
		return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
	}
}
