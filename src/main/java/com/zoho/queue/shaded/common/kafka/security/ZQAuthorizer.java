/*
 * Kafka broker authorizer that decides each action using a JSON-encoded principal and
 * per-deployment metadata held in the static DEPLOYMENT_VS_AUTH_INFO map. configure reads the
 * broker properties and the listener to gate on. start then launches a metadata load and registers
 * preprocessors for each matching SASL_PLAINTEXT endpoint. For each request, authorize runs the
 * first preprocessor stage and returns early when no check is needed. Otherwise it parses the
 * principal, runs the second stage, rejects unknown deployments, stale metadata and unknown DC
 * names, and checks each action by its resource type. The preprocessor lists, the metadata map and
 * the configured values are all static, so every instance in the JVM shares them.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.com.google.common.collect.Maps;
import com.zoho.queue.shaded.common.date.DateUtil;
import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.kafka.containers.ServiceAuthorizerInfo;
import com.zoho.queue.shaded.common.kafka.preprocessor.AgentErrorSimulationNotifyHandler;
import com.zoho.queue.shaded.common.kafka.preprocessor.AgentErrorSimulationPreprocessor;
import com.zoho.queue.shaded.common.kafka.preprocessor.AuthMetaNotifyHandler;
import com.zoho.queue.shaded.common.kafka.preprocessor.AuthorizerPreprocessor;
import com.zoho.queue.shaded.common.kafka.preprocessor.OriginDcValidator;
import com.zoho.queue.shaded.common.kafka.security.util.Error;
import com.zoho.queue.shaded.common.util.StringUtil;
import com.zoho.queue.shaded.common.util.logging.LoggerUtil;
import com.zoho.queue.shaded.org.apache.kafka.common.Endpoint;
import com.zoho.queue.shaded.org.apache.kafka.common.acl.AclBinding;
import com.zoho.queue.shaded.org.apache.kafka.common.acl.AclBindingFilter;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ApiException;
import com.zoho.queue.shaded.org.apache.kafka.common.protocol.ApiKeys;
import com.zoho.queue.shaded.org.apache.kafka.common.resource.PatternType;
import com.zoho.queue.shaded.org.apache.kafka.common.resource.ResourcePattern;
import com.zoho.queue.shaded.org.apache.kafka.common.security.auth.SecurityProtocol;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AclCreateResult;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AclDeleteResult;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Action;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizableRequestContext;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizationResult;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Authorizer;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizerServerInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

public class ZQAuthorizer implements Authorizer {

    private static final org.slf4j.Logger LOGGER = LoggerFactory
            .getLogger(ZQAuthorizer.class);

    private static final Logger JDK_LOGGER = Logger
            .getLogger(ZQAuthorizer.class.getName());

    /**
     * The authorized list runs after the principal has been parsed. The unauthorized list runs
     * first, with a null principal, on every request.
     */
    private static final LinkedList<AuthorizerPreprocessor> AUTHORIZED_PRE_PROCESSORS_LIST = new LinkedList<>();
    private static final LinkedList<AuthorizerPreprocessor> UNAUTHORIZED_PRE_PROCESSORS_LIST = new LinkedList<>();

    /**
     * This is a multiplier on AuthorizerUtil.AUTH_META_REFRESH_INTERVAL. Metadata is accepted
     * until it is three refresh intervals older than its generation time.
     */
    public static final float MAX_META_STALE_TIME = 3;

    /**
     * The key is the principal's "dev.deployment" value.
     */
    public static final Map<String, ServiceAuthorizerInfo> DEPLOYMENT_VS_AUTH_INFO = Maps.newHashMap();

    static String listenerNameToBeAllowed;
    public static String serverDC;

    @Override
    public void configure(Map<String, ?> configs) {
        // serverDC stays null when zq.dc is absent, and initPreprocessors then leaves out
        // OriginDcValidator.
        serverDC = (String) configs.get("zq.dc");
        KafkaServerProperties.parse((Map<String, String>) configs);
        // This is read after parse, so it reflects the properties just parsed.
        listenerNameToBeAllowed = KafkaServerProperties.getListenerNameToBeAllowed();

        LOGGER.debug("server.properties configs -> {}", configs);
    }

    @Override
    public Map<Endpoint, ? extends CompletionStage<Void>> start(AuthorizerServerInfo serverInfo) {
        // Every endpoint must get a future, because the broker serves requests on a listener only
        // after that listener's future completes.
        Map<Endpoint, CompletionStage<Void>> returnMap = Maps.newHashMap();
        for (Endpoint endpoint : serverInfo.endpoints()) {
            // Only the SASL_PLAINTEXT listener whose name matches the configured one waits for
            // metadata. This requires the endpoint to carry a listener name, because get() is
            // called on the Optional.
            if (endpoint.securityProtocol() == SecurityProtocol.SASL_PLAINTEXT
                    && endpoint.listenerName().get().equals(listenerNameToBeAllowed)) {
                // The metadata load runs on the common pool, and this endpoint becomes ready only
                // when the load finishes. initPreprocessors is called once for each endpoint that
                // matches.
                CompletableFuture<Void> c = CompletableFuture.runAsync(AuthorizerConsoleOps::getMetaFromServer);
                initPreprocessors();
                returnMap.put(endpoint, c);
            } else {
                // All other listeners are ready at once.
                returnMap.put(endpoint, CompletableFuture.completedFuture(null));
            }
        }
        LOGGER.trace("Server info - {}", serverInfo);
        return returnMap;
    }

    @Override
    public List<AuthorizationResult> authorize(AuthorizableRequestContext requestContext, List<Action> actions) {
        final String clientId = requestContext.clientId();
        final ApiKeys apiType = ApiKeys.forId(requestContext.requestType());
        LOGGER.debug("test --> {} {} {} {}", apiType, clientId, requestContext.principal().getName(), actions);

        // This stage runs before the auth-need check and gets a null principal, so it sees every
        // request, including those allowed without checks.
        runUnauthorizedPreprocessor(null, apiType, requestContext, actions);

        List<AuthorizationResult> returnList = new ArrayList<>(actions.size());
        if (!AuthorizerUtil.isAuthNeeded(requestContext, apiType)) {
            // The result list must match the actions one-to-one and in order; here every action is
            // allowed.
            actions.forEach(x -> returnList.add(AuthorizationResult.ALLOWED));
            return returnList;
        }

        final String finalPrincipal = requestContext.principal().getName();
        final JSONObject principalJSON;
        try {
            // The principal name must be JSON text; if it can't be parsed, the request fails with
            // a RuntimeException.
            principalJSON = new JSONObject(finalPrincipal);
        } catch (IOException e) {
            LOGGER.error("Error in creating JSONObject from principal {}", finalPrincipal);
            throw new RuntimeException(e);
        }
        LOGGER.trace("Principal {}", finalPrincipal);
        final String deployment = principalJSON.getString("dev.deployment");

        // The second stage runs after parsing and before the deployment lookup, so its
        // preprocessors receive the parsed principal.
        runAuthorizedPreprocessor(principalJSON, apiType, requestContext, actions);
        LOGGER.trace("Deployment {}", deployment);
        ServiceAuthorizerInfo authInfoFromServer = DEPLOYMENT_VS_AUTH_INFO.get(deployment);

        // The code after this block reads fields of authInfoFromServer, so this branch has to end
        // the request by throwing.
        if (authInfoFromServer == null) {
            String msg = "Invalid deployment '" + deployment + "'";
            LOGGER.error(msg);
            AuthorizerUtil.throwError(Error.INVALID_RESOURCE_TYPE, null, msg);
        }

        // Don't allow stale meta since long time.
        if (DateUtil.getCurrentTimeMillis() > authInfoFromServer.responseGeneratedTime +
                (long) (MAX_META_STALE_TIME * AuthorizerUtil.AUTH_META_REFRESH_INTERVAL)) {
            // For example, with a refresh interval of 60000 ms, metadata generated at time t is
            // rejected for requests after t + 180000.
            AuthorizerUtil.throwError(Error.STALE_AUTH_META);
        }

        LOGGER.trace("{} {}", requestContext, actions);

        String principal = principalJSON.getString("zuid");
        // The DC name, DC mode and group id are optional and are null when the principal lacks
        // them; a null DC name is checked against validDCNames like any other value.
        String dcName = principalJSON.optString("dc.name", null);
        String dcMode = principalJSON.optString("dc.mode", null);
        String groupID = principalJSON.optString("group_id", null);

        if (!authInfoFromServer.validDCNames.contains(dcName)) {
            String msg = "Invalid dc name '" + dcName + "'";
            LOGGER.error(msg);
            AuthorizerUtil.throwError(Error.INVALID_RESOURCE_TYPE, null, msg);
        }

        // Results are appended in action order. An ApiException from any action aborts the whole
        // call instead of recording DENIED.
        for (Action action : actions) {
            final InetAddress clientAddress = requestContext.clientAddress();
            final ResourcePattern resourcePattern = action.resourcePattern();
            try {
                boolean allowed = isAllowed(principal, dcName, dcMode, groupID, deployment, apiType, resourcePattern,
                        clientAddress);
                if (!allowed) {
                    LOGGER.warn("denied for remote-ip {} --> API Type:{} Client Id:{} Principal json:{} Action:{}",
                            clientAddress, apiType, clientId, finalPrincipal, action);
                }
                returnList.add(allowed ? AuthorizationResult.ALLOWED : AuthorizationResult.DENIED);
            } catch (ApiException e) {
                // The key groups repeats of the same denial (client IP, client id, resource, API
                // type and reason), so LoggerUtil.isLogNeededNow can use its 60000 window to
                // decide whether this repeat is logged.
                String loggerKey = getLoggerKey(clientAddress.getHostAddress(), clientId, resourcePattern.name(),
                        apiType, e);
                if (LoggerUtil.isLogNeededNow(loggerKey, JDK_LOGGER, Level.WARNING, 60000)) {
                    String loggerMsg = StringUtil.combineStrings(" ", "Denied for exception from remote-ip:",
                            clientAddress, ", API Type:", apiType, ", Client id:",
                            clientId, ", Principal json:", finalPrincipal, ", Action:", action);
                    JDK_LOGGER.log(Level.WARNING, loggerMsg, e);
                }
                // The exception is rethrown after logging, so the request fails with this error.
                throw e;
            }
        }
        return returnList;
    }

    /**
     * In CSEZ deployments the simulation preprocessors are added first. AuthMetaNotifyHandler is
     * always added last to the unauthorized list.
     */
    private static void initPreprocessors() {
        if (KafkaServerProperties.isCSEZDeployment()) {
            AUTHORIZED_PRE_PROCESSORS_LIST.add(new AgentErrorSimulationPreprocessor());
            UNAUTHORIZED_PRE_PROCESSORS_LIST.add(new AgentErrorSimulationNotifyHandler());
        }
        if (serverDC != null) {
            AUTHORIZED_PRE_PROCESSORS_LIST.add(new OriginDcValidator());
        }

        UNAUTHORIZED_PRE_PROCESSORS_LIST.add(new AuthMetaNotifyHandler());
    }

    private static void runUnauthorizedPreprocessor(
            JSONObject principalJSON, ApiKeys apiType,
            AuthorizableRequestContext requestContext, List<Action> actions) {

        // An ApiException is rethrown and aborts authorize. Any other exception is logged and that
        // preprocessor is skipped, so a faulty preprocessor doesn't block requests.
        for (AuthorizerPreprocessor preprocessor : UNAUTHORIZED_PRE_PROCESSORS_LIST) {
            try {
                preprocessor.process(principalJSON, apiType, requestContext, actions);
            } catch (ApiException e) {
                String error = e.getMessage();

                // ApiExceptions from the notify handlers, identified by OTHER_ERROR and the marker
                // in their message, are logged at debug only, while the rest are logged as
                // warnings; both kinds are rethrown.
                if (Error.OTHER_ERROR.compareWith(e) &&
                        error != null &&
                        (error.contains("Generated by AuthMetaNotifyHandler") ||
                                error.contains("Generated by AgentErrorSimulationNotifyHandler"))) {
                    LOGGER.debug("Exception thrown from notify handlers.");
                } else {
                    LOGGER.warn("ApiException thrown from preprocessor {}", preprocessor.getClass().getName(), e);
                }
                throw e;
            } catch (Exception e) {
                LOGGER.warn("Exception while running preprocessor {}", preprocessor.getClass().getName(), e);
            }
        }
    }

    private static void runAuthorizedPreprocessor(JSONObject principalJSON, ApiKeys apiType,
            AuthorizableRequestContext requestContext, List<Action> actions) {

        // This follows the same rule as the first stage, except that every ApiException is logged
        // as a warning.
        for (AuthorizerPreprocessor preprocessor : AUTHORIZED_PRE_PROCESSORS_LIST) {
            try {
                preprocessor.process(principalJSON, apiType, requestContext, actions);
            } catch (ApiException e) {
                LOGGER.warn("ApiException thrown from preprocessor {}", preprocessor.getClass().getName(), e);
                throw e;
            } catch (Exception e) {
                LOGGER.warn("Exception while running preprocessor {}", preprocessor.getClass().getName(), e);
            }
        }
    }

    @Override
    public List<? extends CompletionStage<AclCreateResult>> createAcls(AuthorizableRequestContext requestContext,
            List<AclBinding> aclBindings) {
        LOGGER.trace("{} {}", requestContext, aclBindings);
        return null;
    }
    
    @Override
    public List<? extends CompletionStage<AclDeleteResult>> deleteAcls(AuthorizableRequestContext requestContext,
            List<AclBindingFilter> aclBindingFilters) {
        LOGGER.trace("{} {}", requestContext, aclBindingFilters);
        return null;
    }
    
    @Override
    public Iterable<AclBinding> acls(AclBindingFilter filter) {
        LOGGER.trace("{}", filter);
        return null;
    }

    private static boolean isAllowed(
            final String principal, final String dcName, final String dcMode, final String groupID,
            final String deployment, ApiKeys apiType, ResourcePattern resourcePattern, InetAddress clientAddress) {
        // Only LITERAL patterns are accepted; PREFIXED and any other pattern type are rejected as
        // wildcard use.
        if (resourcePattern.patternType() != PatternType.LITERAL) {
            AuthorizerUtil.throwError(Error.WILDCARD_USAGE);
        }
        // TOPIC and GROUP are checked by AuthorizerUtil. CLUSTER is allowed only for
        // OFFSET_FOR_LEADER_EPOCH; it and every other resource type otherwise fall through to
        // INVALID_RESOURCE_TYPE.
        switch (resourcePattern.resourceType()) {
            case TOPIC:
                return AuthorizerUtil.isAllowedTopic(principal, dcName, dcMode, groupID, deployment, apiType,
                        resourcePattern, clientAddress);
            case GROUP:
                return AuthorizerUtil.isAllowedGroup(principal, dcName, dcMode, deployment, apiType, resourcePattern);
            case CLUSTER:
                if (apiType == ApiKeys.OFFSET_FOR_LEADER_EPOCH) return true;
        }
        AuthorizerUtil.throwError(Error.INVALID_RESOURCE_TYPE);
        return false;
    }


    @Override
    public void close() throws IOException {
        LOGGER.trace("Authorizer close() method called");
    }

    /**
     * The exception message is expected to be JSON that carries a reason, giving a key such as
     * "ip_client_topic_PRODUCE_reason". When the message isn't JSON, the key falls back to the
     * exception's class name, so all such errors share one key.
     */
    private static String getLoggerKey(String clientIP, String clientId, String resourceName, ApiKeys apiType, ApiException apiException) {
        try {
            JSONObject errorJSON = new JSONObject(apiException.getMessage());
            return StringUtil.combineStrings("_", clientIP, clientId, resourceName, apiType, errorJSON.getString(Constants.REASON));
        } catch (Exception e) {
            return apiException.getClass().getName();
        }
    }

}
