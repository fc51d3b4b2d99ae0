/*
 * Mutable holder for one deployment's settings. KafkaServerProperties fills it through setters in
 * a fixed order, and it is then read during authorization and URL lookups. toString prints only
 * the name, auth types and URL, not the flags.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.common.util.CollectionUtil;

import java.util.List;
import java.util.Objects;

public class QueueDeploymentInfo {
    private String name;
    private List<String> supportedAuthTypes;
    private String queueUrl;
    private boolean iscSignatureEnabled;
    private boolean isOAuthRSAKeyVerificationEnabled;
    private boolean producerThrottleEnabled = false;
    private boolean isOriginDCValidationEnabled = false;

    /**
     * Used whenever an empty auth list is given, so a deployment with no auth key accepts only
     * "OAuth".
     */
    private static final List<String> DEFAULT_AUTH_TYPES = CollectionUtil.singleElementList("OAuth");

    public String getName() {
        return name;
    }

    public boolean isAuthTypeSupported(String authType) {
        // Exact, case-sensitive List.contains; throws NullPointerException if
        // setSupportedAuthTypes was never called.
        return supportedAuthTypes.contains(authType);
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public boolean isISCSignatureEnabled() {
        return iscSignatureEnabled;
    }

    public boolean isOAuthRSAKeyVerificationEnabled() {
        return isOAuthRSAKeyVerificationEnabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSupportedAuthTypes(List<String> supportedAuthTypes) {
        // A null list throws NullPointerException at size(); a non-empty list is stored as given,
        // not copied.
        if (supportedAuthTypes.size() == 0) {
            this.supportedAuthTypes = DEFAULT_AUTH_TYPES;
        } else {
            this.supportedAuthTypes = supportedAuthTypes;
        }
    }

    public void setQueueUrl(String queueUrl) {
        // Checks before assigning, so a failed call leaves the earlier URL in place; the message
        // uses name, so setName must come first or the message reads "null deployment".
        Objects.requireNonNull(queueUrl, "Queue URL is missing for " + name + " deployment!");
        this.queueUrl = queueUrl;
    }

    public void setISCSignatureEnabled(boolean iscSignatureEnabled) {
        this.iscSignatureEnabled = iscSignatureEnabled;
    }

    public void setOAuthRSAKeyVerificationEnabled(boolean isOAuthRSAKeyVerificationEnabled) {
        this.isOAuthRSAKeyVerificationEnabled = isOAuthRSAKeyVerificationEnabled;
    }

    @Override
    public String toString() {
        return "QueueDeploymentInfo{" +
                "name='" + name + '\'' +
                ", supportedAuthTypes=" + supportedAuthTypes +
                ", queueUrl='" + queueUrl + '\'' +
                '}';
    }

    public boolean isProducerThrottleEnabled() {
        return producerThrottleEnabled;
    }

    public void setProducerThrottleEnabled(boolean producerThrottleEnabled) {
        this.producerThrottleEnabled = producerThrottleEnabled;
    }

    public void setOriginDCValidationEnabled(boolean isOriginDCValidationEnabled) {
        this.isOriginDCValidationEnabled = isOriginDCValidationEnabled;
    }

    public boolean isOriginDCValidationEnabled() {
        return isOriginDCValidationEnabled;
    }

}
