/*
 * Static helpers that build zq.<deployment>.<suffix> property keys and read typed values from the
 * server.properties map. validate keeps the two modes apart: multi-deployment mode uses
 * zq.queue.deployments with zq.default.deployment, and single mode uses zq.config.url with no
 * default key. KafkaServerProperties calls validate before reading deployments, then calls the
 * per-deployment getters for each name.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.com.google.common.base.Splitter;
import com.zoho.queue.shaded.common.util.CommonUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaServerPropertiesUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaServerPropertiesUtil.class);

    static boolean isDefaultDeployment(Map<String, String> configs, String deployment) {
        // Exact, case-sensitive match; a missing zq.default.deployment gives false because
        // equals(null) is false.
        String defaultDep = configs.get("zq.default.deployment");
        return deployment.equals(defaultDep);
    }

    public static void validate(Map<String, String> configs) {
        // Only the presence of keys is checked, not their values, so an empty zq.queue.deployments
        // still counts as multi-deployment mode, and a map with neither mode key passes all three
        // checks. zq.queue.deployments together with zq.config.url fails the first check even when
        // a default is present.
        if (isMultipleDeployments(configs) && hasConfigDomain(configs)) {
            String error = "Keys zq.queue.deployments and zq.config.url are configured in server.properties, Configure any one.";
            LOGGER.error("{}", error);
            throw new IllegalArgumentException(error);
        }

        if (isMultipleDeployments(configs) && !hasDefaultDeployment(configs)) {
            String error = "zq.default.deployment key is missing in server.properties.";
            LOGGER.error("{}", error);
            throw new IllegalArgumentException(error);
        }

        if (hasConfigDomain(configs) && hasDefaultDeployment(configs)) {
            String error = "zq.default.deployment key shouldn't exist in single deployment";
            LOGGER.error("{}", error);
            throw new IllegalArgumentException(error);
        }
    }

    private static boolean hasDefaultDeployment(Map<String, String> configs) {
        return configs.containsKey("zq.default.deployment");
    }

    public static boolean isMultipleDeployments(Map<String, String> configs) {
        return configs.containsKey("zq.queue.deployments");
    }

    public static boolean hasConfigDomain(Map<String, String> configs) {
        return configs.containsKey(getDeploymentURLKey("config"));
    }

    public static String getDeploymentURLKey(String deployment) {
        // Builds "zq.<deployment>.url"; "config" gives "zq.config.url", the single-mode URL key,
        // and a null deployment would give "zq.null.url" through StringBuilder.append.
        return new StringBuilder()
                .append("zq.")
                .append(deployment).append(".")
                .append("url").toString();
    }

    public static List<String> getDeployments(Map<String, String> configs) {
        // Returns null rather than an empty list when the key is absent, which callers test for;
        // "a, ,b" gives [a, b].
        String deployments = configs.get("zq.queue.deployments");
        if (deployments == null) {
            return null;
        }

        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(deployments);
    }

    public static String getAuthKey(String deployment) {
        return new StringBuilder()
                .append("zq.")
                .append(deployment).append(".")
                .append("auth").toString();
    }

    public static String getISCSignatureEnabledKey(String deployment) {
        return new StringBuilder()
                .append("zq.")
                .append(deployment).append(".")
                .append("isISCSignatureEnabled").toString();
    }

    public static String getOAuthRSAKeyVerificationEnabledKey(String deployment) {
        return new StringBuilder()
                .append("zq.")
                .append(deployment).append(".")
                .append("isOAuthRSAKeyVerificationEnabled").toString();
    }

    public static String getProducerThrottlingEnabledKey(String deployment) {
        return new StringBuilder()
                .append("zq.")
                .append(deployment).append(".")
                .append("isProducerThrottlingEnabled").toString();
    }

    /**
     * For example, "eu" gives "zq.eu.isOriginDCValidationEnabled".
     */
    public static String getOriginDCValidationEnabledKey(String deployment) {
        return new StringBuilder()
                .append("zq.")
                .append(deployment).append(".")
                .append("isOriginDCValidationEnabled").toString();
    }

    public static String getConfigZQURL(Map<String,String> configs){
        // getZQUrl maps the null deployment to "config", so this equals getZQUrl(configs,
        // "config").
        return getZQUrl(configs, null);
    }

    public static String getZQUrl(Map<String,String> configs, String deployment){
        if (deployment == null){
            return configs.get(getDeploymentURLKey("config"));
        }
        return configs.get(getDeploymentURLKey(deployment));
    }

    public static boolean isISCSignatureEnabled(Map<String, String> configs, String deployment) {
        // For deployment "config" the key is "zq.config.isISCSignatureEnabled". The ISC signature
        // and OAuth RSA checks pass true as the last argument to CommonUtil.getBooleanValue, while
        // producer throttling and origin-DC validation pass false.
        String iscSignatureKey= KafkaServerPropertiesUtil.getISCSignatureEnabledKey(deployment);
        return CommonUtil.getBooleanValue(configs, iscSignatureKey, true);
    }

    public static boolean isOAuthRSAKeyVerificationEnabled(Map<String, String> configs, String deployment) {
        String oAuthRSAKeyVerificationEnabledKey= KafkaServerPropertiesUtil.getOAuthRSAKeyVerificationEnabledKey(deployment);
        return CommonUtil.getBooleanValue(configs, oAuthRSAKeyVerificationEnabledKey, true);
    }

    public static boolean isProducerThrottlingEnabled(Map<String, String> configs, String deployment) {
        String producerThrottlingEnabledKey = KafkaServerPropertiesUtil.getProducerThrottlingEnabledKey(deployment);
        return CommonUtil.getBooleanValue(configs, producerThrottlingEnabledKey, false);
    }

    public static boolean isOriginDCValidationEnabled(Map<String, String> configs, String deployment) {
        String originDCValidateEnabledKey = KafkaServerPropertiesUtil.getOriginDCValidationEnabledKey(deployment);
        return CommonUtil.getBooleanValue(configs, originDCValidateEnabledKey, false);
    }
}
