/*
 * Runs as an authorizer preprocessing step that checks the request's origin. It rejects the
 * request with REMOTE_DC_ACCESS if the principal's configured DC differs from the server's DC, or
 * if the client connects from an address that is not private. The API type and the action list are
 * not used.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.kafka.preprocessor.AuthorizerPreprocessor;
import com.zoho.queue.shaded.common.util.IPUtil;
import com.zoho.queue.shaded.org.apache.kafka.common.protocol.ApiKeys;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Action;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizableRequestContext;

import java.net.InetAddress;
import java.util.List;

public class OriginDcValidator implements AuthorizerPreprocessor
{
    @Override
    public void process(JSONObject principalJSON, ApiKeys apiType, AuthorizableRequestContext requestContext,
            List<Action> actions) throws Exception
    {
        String dcFromConfig = principalJSON.getString("dc.name");

        // The match ignores case, so "DC1" matches "dc1". Because serverDC is the receiver, a null
        // config value counts as a mismatch.
        if (!ZQAuthorizer.serverDC.equalsIgnoreCase(dcFromConfig))
        {
            AuthorizerUtil.throwError(com.zoho.queue.shaded.common.kafka.security.util.Error.REMOTE_DC_ACCESS);
        }

        InetAddress clientAddress = requestContext.clientAddress();

        // The check runs on the textual form of the address, for example a dotted IPv4 string.
        String clientIP = clientAddress.getHostAddress();
        if (!IPUtil.isPrivateIP(clientIP))
        {
            AuthorizerUtil.throwError(com.zoho.queue.shaded.common.kafka.security.util.Error.REMOTE_DC_ACCESS);
        }
    }
}
