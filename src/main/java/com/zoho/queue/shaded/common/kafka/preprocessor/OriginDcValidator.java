/*
 * Checks that an authorizing client belongs to this server's data center. It first compares the
 * principal's configured DC with ZQAuthorizer.serverDC and requires a private client IP, reporting
 * Error.REMOTE_DC_ACCESS through AuthorizerUtil.throwError when either check fails. When the
 * deployment enables origin-DC validation, it maps the client's subnet to a DC name through the
 * deployment's auth info and logs a severe message on a mismatch without rejecting the request.
 */
package com.zoho.queue.shaded.common.kafka.preprocessor;

import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.kafka.security.AuthorizerUtil;
import com.zoho.queue.shaded.common.kafka.security.KafkaServerProperties;
import com.zoho.queue.shaded.common.kafka.security.QueueDeploymentInfo;
import com.zoho.queue.shaded.common.kafka.security.ZQAuthorizer;
import com.zoho.queue.shaded.common.kafka.security.util.Error;
import com.zoho.queue.shaded.common.util.IPUtil;
import com.zoho.queue.shaded.common.util.StringUtil;
import com.zoho.queue.shaded.org.apache.kafka.common.protocol.ApiKeys;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Action;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizableRequestContext;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OriginDcValidator implements AuthorizerPreprocessor
{
    private static final Logger LOGGER = java.util.logging.Logger.getLogger(OriginDcValidator.class.getName());
    @Override
    public void process(JSONObject principalJSON, ApiKeys apiType, AuthorizableRequestContext requestContext, List<Action> actions) throws Exception
    {
        // Both keys are read from the principal's attributes, and dc.name is compared with the
        // server DC ignoring case.
        String dcFromConfig = principalJSON.getString("dc.name");
        String deployment = principalJSON.getString("dev.deployment");

        if (!ZQAuthorizer.serverDC.equalsIgnoreCase(dcFromConfig))
        {
            AuthorizerUtil.throwError(Error.REMOTE_DC_ACCESS);
        }

        InetAddress clientAddress = requestContext.clientAddress();
        String clientIP = clientAddress.getHostAddress();

        if (!IPUtil.isPrivateIP(clientIP))
        {
            AuthorizerUtil.throwError(Error.REMOTE_DC_ACCESS);
        }
        else
        {
            // The deployment's validation toggle is consulted only for private IPs; when it is
            // off, no subnet lookup happens.
            QueueDeploymentInfo queueDeploymentInfo = KafkaServerProperties.getQueueDeploymentInfo(deployment);
            if (!queueDeploymentInfo.isOriginDCValidationEnabled())
            {
                return;
            }
            String subnetAddress = IPUtil.getSubnetAddress(clientIP);
            // Needs an auth-info entry for the deployment in DEPLOYMENT_VS_AUTH_INFO; a subnet
            // with no mapping gives null.
            String dcFromIP = ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.get(deployment).subnetVsDCName.get(subnetAddress);
            // A mapped subnet that belongs to another DC is logged, and a mapped subnet in this DC
            // passes without any log.
            if(StringUtil.isNotEmpty(dcFromIP) && !ZQAuthorizer.serverDC.equalsIgnoreCase(dcFromIP))
            {
                LOGGER.log(Level.SEVERE, "Origin DC validation failed for client IP - {0}", clientIP);
            }
            else if(StringUtil.isEmpty(dcFromIP) && !ZQAuthorizer.serverDC.toLowerCase().startsWith("ct") && !ZQAuthorizer.serverDC.toLowerCase().startsWith("development"))
            {
                // no alert for unknown subnets on "ct" or "development" DCs
                LOGGER.log(Level.SEVERE, "Origin DC validation failed for client IP - {0}", clientIP);
            }
        }
    }
}
