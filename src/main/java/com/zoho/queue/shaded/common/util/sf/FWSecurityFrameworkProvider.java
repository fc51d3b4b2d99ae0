/*
 * Decides whether a request needs an ISC signature, using the URL rules that
 * SecurityFilterProperties loads under "ROOT". needISCSignature walks from the URL rule to the
 * action rule for the HTTP method and then to its scoped services. It answers false as soon as any
 * of these is missing.
 */
package com.zoho.queue.shaded.common.util.sf;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;

import java.net.URI;
import java.util.List;

class FWSecurityFrameworkProvider extends SecurityFrameworkProvider
{
	/**
	 * Compared against each rule's scoped services.
	 */
	private String serviceName;
	
	public FWSecurityFrameworkProvider(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	@Override
	public boolean needISCSignature(URI uri, String method)
	{
		URLRule urlRule = getURLRule(uri);
		if(urlRule == null)
			return false;

		ActionRule rule = urlRule.getActionRule(method, null);
		if(rule == null)
			return false;

		List<String> scopedServices = rule.getScopedServices();
		if(scopedServices == null)
			return false;

		// Only internal rules qualify, and their scope must name this service or "all".
		return rule.isInternal() && (scopedServices.contains(serviceName) || scopedServices.contains("all"));
	}

	private static URLRule getURLRule(URI url)
	{
		SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance("ROOT");
		if(securityFilterConfig == null)
			return null;

		// Only the path is matched; the host and query are ignored.
		return securityFilterConfig.getURLRule(url.getPath());
	}
}
