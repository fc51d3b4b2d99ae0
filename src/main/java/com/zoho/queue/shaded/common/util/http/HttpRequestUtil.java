/*
 * Returns the remote address and port of a servlet request as Tuples. When the matching LB header
 * is present, the header value becomes the first element and the directly connected value moves to
 * the second; otherwise the second element is null.
 */
package com.zoho.queue.shaded.common.util.http;

import com.zoho.queue.shaded.common.util.containers.Tuple;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestUtil {

	/**
	 * Read once at class load from a system property, defaulting to LB_SSL_REMOTE_IP.
	 */
	public static final String LB_SSL_REMOTE_IP_HEADER_NAME = System.getProperty("com.zoho.lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP");
	
	public static final String LB_REMOTE_PORT = "LB_REMOTE_PORT";

	public static Tuple<String, String> getRemoteIPInfo(HttpServletRequest request)
	{
		String remoteAddr = request.getRemoteAddr();
		String lbIP = null;

		if(request.getHeader(LB_SSL_REMOTE_IP_HEADER_NAME) != null)
		{
			lbIP = remoteAddr;
			remoteAddr = request.getHeader(LB_SSL_REMOTE_IP_HEADER_NAME);
		}

		return new Tuple<String, String>(remoteAddr, lbIP);
	}
	
	public static Tuple<Integer, Integer> getRemotePortInfo(HttpServletRequest request)
	{
		Integer remotePort = request.getRemotePort();
		Integer lbPort = null;

		if(request.getHeader(LB_REMOTE_PORT) != null)
		{
			lbPort = remotePort;
			// getIntHeader throws NumberFormatException when the header is not a number, so a
			// malformed header fails the whole call.
			remotePort = request.getIntHeader(LB_REMOTE_PORT);
		}

		return new Tuple<Integer, Integer>(remotePort, lbPort);
	}
	
}
