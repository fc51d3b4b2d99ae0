/*
 * Signs through SecurityUtil and reads the calling service's name out of an incoming request's ISC
 * signature. getServiceFromISCSignature takes the signature from the iscsignature parameter or
 * from a SystemAuth Authorization header and keeps the text before the first hyphen. For DC
 * migration URLs it then narrows a dotted name to its second part. getServiceName reports the name
 * from SecurityFilterProperties, which SecurityFrameworkFactory uses to choose a provider.
 */
package com.zoho.queue.shaded.common.util.sf;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.queue.shaded.com.google.common.base.Splitter;
import com.zoho.queue.shaded.common.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of {@link SecurityFrameworkFactory.AbstractSecurityFrameworkProvider} for FW system.
 */
public class SecurityFrameworkProvider extends SecurityFrameworkFactory.AbstractSecurityFrameworkProvider
{
    public static final String DCMIGRATION_URL_PREFIX = "/dcmigration/";
	/**
	 * Exact request URIs counted as DC migration URLs, in addition to those under the prefix.
	 */
	protected static final Set<String> DCMIGRATION_REDIRECT_URLS = new HashSet<>();
	static
	{
		DCMIGRATION_REDIRECT_URLS.add("/customerDCDataMigrationRedirect.zl");
		DCMIGRATION_REDIRECT_URLS.add("/customerDCDataMigrationWithTransformRedirect.zl");
		DCMIGRATION_REDIRECT_URLS.add("/revertDCMigrationRedirect.zl");
	}

	@Override
	public String sign() throws Exception
	{
		return SecurityUtil.sign();
	}

	/**
	 * Get FW browser security service name from the ISC signature of the request parameter or Authorization header.
	 *
	 * @return browser security service name from signature, or <code>null</code>.
	 */
	public static String getServiceFromISCSignature(HttpServletRequest request)
	{
		String iscSignature = getISCSignature(request);
		if(iscSignature == null)
			return null;

		// Keeps only the text before the first '-': "svc-abc-123" gives "svc", and with no '-' the
		// whole signature is kept.
		String iamServiceName = Splitter.on('-').split(iscSignature).iterator().next();
        if(isDCMigrationUrl(request.getRequestURI()) && iamServiceName.contains("."))
            iamServiceName = iamServiceName.split("\\.", -1)[1];
		return iamServiceName;
	}
	
    private static boolean isDCMigrationUrl(String requestURI)
    {
        // Prefix match for paths under /dcmigration/, exact match for the three redirect URIs.
        return requestURI.startsWith(DCMIGRATION_URL_PREFIX) || DCMIGRATION_REDIRECT_URLS.contains(requestURI);
    }

	private static String getISCSignature(HttpServletRequest request)
	{
		String iscSignature = request.getParameter("iscsignature");
		// The query parameter wins; the header is read only when the parameter is empty as
		// StringUtil.isEmpty judges it.
		if(StringUtil.isEmpty(iscSignature))
		{
			String authHeader = request.getHeader("Authorization");
			if(authHeader != null && authHeader.startsWith("SystemAuth "))
				iscSignature = authHeader.substring("SystemAuth ".length());
		}
		return iscSignature;
	}

	public String getServiceName() {
		return SecurityFilterProperties.getServiceName();
	}
}
