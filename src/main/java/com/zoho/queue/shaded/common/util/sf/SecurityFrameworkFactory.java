/*
 * Picks one security provider when the class loads and routes the static needISCSignature and sign
 * calls to it. If SecurityUtil cannot be loaded, a no-op provider is used that never asks for a
 * signature and refuses to sign. Otherwise the service name from SecurityFilterProperties decides.
 * The three named services get the rule-driven FWSecurityFrameworkProvider, and all others get the
 * plain SecurityFrameworkProvider, which signs but never asks for a signature. The choice is fixed
 * once INSTANCE is assigned.
 */
package com.zoho.queue.shaded.common.util.sf;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provide a uniform interface for FW and non-FW services.
 */
public class SecurityFrameworkFactory
{
	private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkFactory.class.getName());

	private static final String SECURITY_FRAMEWORK_DETECTION_CLASS = "com.adventnet.iam.security.SecurityUtil";

	public static final String ZOHOLOGS_SECURITY_SERVICE_NAME = "ZohoLogs";
	public static final String ZOHOQUEUE_SECURITY_SERVICE_NAME = "ZohoQueue";
	public static final String ZOHOASSETS_SECURITY_SERVICE_NAME = "ZohoAssets";

	static abstract class AbstractSecurityFrameworkProvider
	{
		/**
		 * Return if a ISC signature is required for the given request.
		 *
		 * @param uri  full URL.
		 * @param method HTTP method.
		 *
		 * @return <code>true</code> if method defined by the <code>method</code> parameter of the HTTP resource
		 * at the URL specified by the <code>uri</code> parameter needs a signature, and <code>false</code> otherwise.
		 *
		 */
		public boolean needISCSignature(URI uri, String method)
		{
			// Default for providers that do not consult URL rules.
			return false;
		}

		/**
		 * Returns any signing content to be used as a Zoho auth header in the format of System auth.
		 *
		 * @return alphanumeric system content which can be used in the zohoauth header value
		 */
		public abstract String sign() throws Exception;
	}

	public static final AbstractSecurityFrameworkProvider INSTANCE;

	static
	{
		AbstractSecurityFrameworkProvider provider;

		try
		{
			// Only probes whether the class can be loaded; the class itself is not used further.
			Class.forName(SECURITY_FRAMEWORK_DETECTION_CLASS);

			SecurityFrameworkProvider serviceNameProvider = new SecurityFrameworkProvider();

			// Only initialize the FW specific provider for ZohoLogs, ZohoQueue and ZohoAssets.
			if(ZOHOLOGS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName()) ||
					ZOHOQUEUE_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName()) ||
					ZOHOASSETS_SECURITY_SERVICE_NAME.equals(serviceNameProvider.getServiceName()))
				provider = new FWSecurityFrameworkProvider(serviceNameProvider.getServiceName());
			else
				provider = serviceNameProvider;
		}
		catch(ReflectiveOperationException | IllegalArgumentException e)
		{
			// A missing class and an IllegalArgumentException both land here, so INSTANCE is never
			// left null.
			provider = new NoOpSecurityFrameworkProvider();
		}

		INSTANCE = provider;
		LOGGER.log(Level.INFO, "Security framework provider loaded is {0}.", INSTANCE.getClass());
	}

	static class NoOpSecurityFrameworkProvider extends AbstractSecurityFrameworkProvider
	{
		@Override
		public String sign()
		{
			// needISCSignature still returns false here, so only callers that actually sign hit
			// this exception.
			throw new UnsupportedOperationException("Security framework not available!");
		}
	}

	public static boolean needISCSignature(URI uri, String method)
	{
		return INSTANCE.needISCSignature(uri, method);
	}

	public static String sign() throws Exception
	{
		return INSTANCE.sign();
	}
}
