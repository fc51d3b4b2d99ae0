/*
 * Sends GET or POST requests to queue deployment URLs through the inherited ConnectionUtil client,
 * tags each request's context with whether an ISC signature is needed, and returns the parsed body
 * or null. A static initializer runs once, when the class is first loaded. It parses two security
 * rule files into one filter config, registers that config under "Kafka", then calls each
 * configured deployment's verification endpoint to confirm the private key works. Both the failure
 * handling and the verification read KafkaServerProperties' deployment map, so
 * KafkaServerProperties.parse must run before this class is first used; otherwise the map is empty
 * and the check only logs.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.queue.shaded.common.exception.LogException;
import com.zoho.queue.shaded.common.exception.RuntimeLogException;
import com.zoho.queue.shaded.common.util.StringUtil;
import com.zoho.queue.shaded.common.util.http.ConnectionUtil;
import com.zoho.queue.shaded.org.apache.http.HttpResponse;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpGet;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpPost;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpRequestBase;
import com.zoho.queue.shaded.org.apache.http.client.protocol.HttpClientContext;
import com.zoho.queue.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.queue.shaded.org.apache.http.util.EntityUtils;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KafkaConnectionUtil extends ConnectionUtil {
    private static final Logger LOGGER = Logger.getLogger(KafkaConnectionUtil.class.getName());
    /**
     * Path put on each deployment's queue URL to build the verification request, replacing
     * whatever path that URL had.
     */
    private static final String ISC_PRIVATE_KEY_VERIFICATION_URL = "/verifyISCPrivateKey.zl";

    static {
        try {
            // Both rule files feed the same SecurityFilterProperties instance, so the second
            // file's rules are added to the first's before the config is published under "Kafka".
            SecurityFilterProperties filterConfig = new SecurityFilterProperties();
            RuleSetParser.initSecurityRules(filterConfig, new File("../conf/security-properties.xml"));
            RuleSetParser.initSecurityRules(filterConfig, new File("../conf/security-privatekey.xml"));
            SecurityFilterProperties.FILTER_INSTANCES.put("Kafka", filterConfig);

        } catch (Exception e) {
            // A load failure is fatal only when some deployment has ISC signature enabled, and
            // then class initialization fails with RuntimeLogException; otherwise it is logged and
            // validation below still runs.
            if (KafkaServerProperties.isISCSignatureEnabledForAtleastOneDeployment()) {
                throw new RuntimeLogException(LogException.LogErrorCodes.FAILURE, "Unable to initalize ISC Private key config", e);
            } else {
                LOGGER.log(Level.WARNING, "Exception while initializing security filter due to {0}. As none of the configured deployments depends on ISC private key ignoring the failure", e.getMessage());
            }
        }
        validatePrivateKeyForRequiredDeployments();
    }

    /**
     * Returns null rather than throwing on a non-success status, so callers must check for null.
     */
    public static <V> V executeGet(URI url, boolean iscSignatureEnabled, Class<V> returnTypeClass) throws Exception {
        return executeRequest(new HttpGet(url), iscSignatureEnabled, returnTypeClass);
    }

    /**
     * Checks each deployment on its own: a failure is logged and the loop moves on, so one bad
     * deployment neither stops the others nor fails class loading. The queue URL keeps its scheme,
     * host and port while its path is replaced by the verification path, and a signature is always
     * requested whatever the deployment's own flag says.
     */
    private static void validatePrivateKeyForRequiredDeployments() {
        Map<String, QueueDeploymentInfo> allDeployments = KafkaServerProperties.getDeploymentVsDeploymentInfo();
        if (allDeployments.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Deployment info not loaded. ISC Privacy key loaded but unable to validate the loaded config");
            return;
        }

        for (Map.Entry<String, QueueDeploymentInfo> deploymentNameAndInfo: allDeployments.entrySet()) {
            QueueDeploymentInfo deploymentInfo = deploymentNameAndInfo.getValue();
            String deploymentName = deploymentNameAndInfo.getKey();
            try {
                URIBuilder iscPrivateKeyVerification = new URIBuilder(deploymentInfo.getQueueUrl()).setPath(ISC_PRIVATE_KEY_VERIFICATION_URL);
                String response = executeGet(iscPrivateKeyVerification.build(), true, String.class);
                // A null body (non-success status) or an empty body counts as failure; any
                // non-empty text counts as success and is only logged.
                if (StringUtil.isNotEmpty(response)) {
                    LOGGER.log(Level.INFO, "ISC Private Key validated successfully for deployment - {0}, Received response is - {1}", new Object[]{ deploymentName, response });
                    continue;
                }
                LOGGER.log(Level.SEVERE, "ISC Private key validation for deployment - {0} failed.", deploymentName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ISC Private key validation for deployment - " + deploymentName + " failed due to " , e);
            }
        }
    }

    public static <V> V executePost(URI url, boolean iscSignatureEnabled, Class<V> returnTypeClass) throws Exception {
        return executeRequest(new HttpPost(url), iscSignatureEnabled, returnTypeClass);
    }

    private static <V> V executeRequest(HttpRequestBase requestBase, boolean iscSignatureEnabled, Class<V> returnTypeClass) throws Exception {
        // A new HttpClientContext per call keeps the signature flag of one request from carrying
        // into another; NEED_ISC_SIGNATURE_ATTRIBUTE comes from ConnectionUtil.
        HttpClientContext httpClientContext = HttpClientContext.create();
        httpClientContext.setAttribute(NEED_ISC_SIGNATURE_ATTRIBUTE, iscSignatureEnabled);
        HttpResponse httpResponse = ConnectionUtil.execute(requestBase, httpClientContext);
        if (ConnectionUtil.isSuccess(httpResponse)) {
            return ConnectionUtil.getResponseAs(httpResponse, returnTypeClass);
        }
        // On failure the body is read as a string for the log, then the entity is consumed so the
        // connection can be released, and null goes back to the caller.
        LOGGER.log(Level.SEVERE, "Request {0} failed, response received {1} with error code {2}",
                new Object[]{requestBase.getURI().getPath(), ConnectionUtil.getResponseAsString(httpResponse), httpResponse.getStatusLine().getStatusCode()});
        EntityUtils.consumeQuietly(httpResponse.getEntity());
        return null;
    }
}
