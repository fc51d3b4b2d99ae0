/*
 * Keeps the broker's server.properties map in static state and turns it into one
 * QueueDeploymentInfo per deployment, plus a default used when a caller names none. parse must be
 * called first: it stores the map, rejects conflicting key combinations and fills
 * DEPLOYMENT_VS_DEPLOYMENT_INFO, which the lookups here and KafkaConnectionUtil's start-up check
 * read. Either a single pseudo-deployment named "config" is built from zq.config.* keys, or one
 * entry for each name in zq.queue.deployments. validateAuthTypeAndDeployment then resolves a
 * requested deployment and auth type against that map.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.com.google.common.base.Splitter;
import com.zoho.queue.shaded.common.kafka.security.util.Error;
import com.zoho.queue.shaded.common.util.CollectionUtil;
import com.zoho.queue.shaded.common.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaServerProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaServerProperties.class);
    /**
     * Set by parse and null until then, so each getter that reads it needs parse to have run.
     */
    public static Map<String, String> configs;
    /**
     * parse adds entries but never clears this map, so a second call keeps the entries of the
     * first.
     */
    public static final Map<String, QueueDeploymentInfo> DEPLOYMENT_VS_DEPLOYMENT_INFO = new HashMap<>();
    public static final String CSEZ_DEPLOYMENT = "csez";
    /**
     * Stays null in multi-deployment mode when zq.default.deployment names none of the listed
     * deployments.
     */
    private static QueueDeploymentInfo defaultDeploymentInfo = null;

    public static void parse(Map<String, String> serverConfigs){
        configs = serverConfigs;
        KafkaServerPropertiesUtil.validate(configs);
        constructDeploymentInfo();
    }

    public static String getListenerNameToBeAllowed() {
        String listenerNames = configs.get("listeners").toUpperCase();
        String authMechanism = configs.get("sasl.enabled.mechanisms");
        List<String> authMechanisms = StringUtil.COMMA_SPLITTER.splitToList(authMechanism);

        List<String> listenersList = StringUtil.COMMA_SPLITTER.splitToList(listenerNames);

        for(int i = 0; i < authMechanisms.size(); i++) {
            if(authMechanisms.get(i).trim().equals("PLAIN")){
                return listenersList.get(i).split(":")[0].trim();
            }
        }
        return null;
    }

    public static String getBrokerID() {
        return configs.get("broker.id");
    }

    /**
     * True only when zq.queue.deployments is set and one of its trimmed names is exactly "csez";
     * single-deployment mode gives false.
     */
    public static boolean isCSEZDeployment() {
        List<String> deployments = KafkaServerPropertiesUtil.getDeployments(configs);
        if(CollectionUtil.isNotEmpty(deployments) && deployments.contains(CSEZ_DEPLOYMENT)) {
            return true;
        }

        return false;
    }

    public static String getQueueCSEZUrl() {
        // Needs "csez" in the map; otherwise get returns null and getQueueUrl throws
        // NullPointerException.
        return DEPLOYMENT_VS_DEPLOYMENT_INFO.get(CSEZ_DEPLOYMENT).getQueueUrl();
    }

    public static Map<String, QueueDeploymentInfo> getDeploymentVsDeploymentInfo() {
        // Returns the live map itself, so callers see later additions and can change it.
        return DEPLOYMENT_VS_DEPLOYMENT_INFO;
    }

    public static QueueDeploymentInfo getQueueDeploymentInfo(String deployment) {
        return DEPLOYMENT_VS_DEPLOYMENT_INFO.get(deployment);
    }

    /**
     * setName runs before setQueueUrl because the missing-URL message includes the name.
     * setQueueUrl throws NullPointerException when the URL key is absent, which aborts parse. In
     * single mode the "config" entry is always the default as well.
     */
    private static void constructDeploymentInfo() {
        List<String> deployments = KafkaServerPropertiesUtil.getDeployments(configs);

        if (deployments == null || deployments.isEmpty()) {
            QueueDeploymentInfo configDeploymentInfo = new QueueDeploymentInfo();
            configDeploymentInfo.setName("config");
            configDeploymentInfo.setQueueUrl(KafkaServerPropertiesUtil.getConfigZQURL(configs));
            configDeploymentInfo.setSupportedAuthTypes(getAuthTypes(configs, "config"));
            configDeploymentInfo.setISCSignatureEnabled(KafkaServerPropertiesUtil.isISCSignatureEnabled(configs, "config"));
            configDeploymentInfo.setOAuthRSAKeyVerificationEnabled(KafkaServerPropertiesUtil.isOAuthRSAKeyVerificationEnabled(configs, "config"));
            configDeploymentInfo.setProducerThrottleEnabled(KafkaServerPropertiesUtil.isProducerThrottlingEnabled(configs, "config"));
            configDeploymentInfo.setOriginDCValidationEnabled(KafkaServerPropertiesUtil.isOriginDCValidationEnabled(configs, "config"));
            defaultDeploymentInfo = configDeploymentInfo;
            DEPLOYMENT_VS_DEPLOYMENT_INFO.put(configDeploymentInfo.getName(), configDeploymentInfo);
        } else {
            for (String deployment : deployments) {
                QueueDeploymentInfo deploymentInfo = new QueueDeploymentInfo();
                deploymentInfo.setName(deployment);
                deploymentInfo.setQueueUrl(KafkaServerPropertiesUtil.getZQUrl(configs, deployment));
                deploymentInfo.setSupportedAuthTypes(getAuthTypes(configs, deployment));
                deploymentInfo.setISCSignatureEnabled(KafkaServerPropertiesUtil.isISCSignatureEnabled(configs, deployment));
                deploymentInfo.setOAuthRSAKeyVerificationEnabled(KafkaServerPropertiesUtil.isOAuthRSAKeyVerificationEnabled(configs, deployment));
                deploymentInfo.setProducerThrottleEnabled(KafkaServerPropertiesUtil.isProducerThrottlingEnabled(configs, deployment));
                deploymentInfo.setOriginDCValidationEnabled(KafkaServerPropertiesUtil.isOriginDCValidationEnabled(configs, deployment));
                DEPLOYMENT_VS_DEPLOYMENT_INFO.put(deployment, deploymentInfo);
                // Duplicate names in the list overwrite the earlier entry, and the later one
                // becomes the default if its name matches.
                if (KafkaServerPropertiesUtil.isDefaultDeployment(configs, deployment)) {
                    defaultDeploymentInfo = deploymentInfo;
                }
            }
        }

        LOGGER.info("Constructed deployment info {}", DEPLOYMENT_VS_DEPLOYMENT_INFO);
    }

    /**
     * Reads zq.<deployment>.auth. An absent key gives an empty list, which setSupportedAuthTypes
     * turns into the OAuth-only default; " OAuth, ,Basic" gives [OAuth, Basic].
     */
    private static List<String> getAuthTypes(Map<String, ?> configs, String deployment) {
        Object valueFromProp = configs.get(KafkaServerPropertiesUtil.getAuthKey(deployment));
        if (valueFromProp == null) {
            return Collections.emptyList();
        }

        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(valueFromProp.toString());
    }

    /**
     * Resolution order: a null deployment means the default, the single-mode name "config" is
     * rejected, an unknown name is rejected, and last the auth type must be in the resolved
     * deployment's list. Errors are reported through AuthorizerUtil.throwError with OTHER_ERROR.
     * Returns the resolved name, so a null input comes back as the default deployment's name.
     */
    public static String validateAuthTypeAndDeployment(String authType, String deployment) throws Exception {
        if (deployment == null && defaultDeploymentInfo == null) {
            AuthorizerUtil.throwError(Error.OTHER_ERROR, null,
                    "No Default Deployment configured");
        }
        if ("config".equals(deployment)) {
            AuthorizerUtil.throwError(Error.OTHER_ERROR, null,
                    "Deployment Name \"config\" shouldn't be passed" );
        }

        if (deployment != null && !DEPLOYMENT_VS_DEPLOYMENT_INFO.containsKey(deployment)) {
            AuthorizerUtil.throwError(Error.OTHER_ERROR, null,
                    "Invalid Deployment Name " + deployment);
        }

        QueueDeploymentInfo deploymentInfo;
        if (deployment == null && defaultDeploymentInfo != null) {
            deploymentInfo = defaultDeploymentInfo;
        } else {
            deploymentInfo = DEPLOYMENT_VS_DEPLOYMENT_INFO.get(deployment);
        }

        // Matching is exact and case-sensitive, so "oauth" does not match "OAuth".
        if (!deploymentInfo.isAuthTypeSupported(authType)) {
            LOGGER.error("{} auth type is not supported for {}", authType, deploymentInfo.getName());
            AuthorizerUtil.throwError(Error.OTHER_ERROR, null,
                    "'" + authType + "' auth type not supported");
        }

        return deploymentInfo.getName();
    }

    public static boolean isISCSignatureEnabledForAtleastOneDeployment() {
        // With an empty map it logs, then returns false, since anyMatch on an empty stream is
        // false; KafkaConnectionUtil uses this to decide whether a rule-file failure is fatal.
        if (DEPLOYMENT_VS_DEPLOYMENT_INFO.isEmpty()) {
            LOGGER.error("Deployment info not loaded.");
        }
        return DEPLOYMENT_VS_DEPLOYMENT_INFO.entrySet().stream().anyMatch(e -> e.getValue().isISCSignatureEnabled());
    }
}
