/*
 * Shared string keys for the authorizer: property and config names, and JSON field names read from
 * switch responses or written into error bodies.
 */
package com.zoho.queue.shaded.common.kafka.security;

public class Constants {
	public static final String ZQ_KEY = "zq";
	public static final String ACCESS_TOKEN_KEY = "access.token";
	public static final String START_TIME = "start_time";
	public static final String EXPIRES_IN_KEY = "expires_in";
	public static final String DC_MODE_KEY = "dc.mode";
	public static final String DC_NAME_KEY = "dc.name";
	public static final String GROUP_ID_KEY = "group_id";
	public static final String ZUID_KEY = "zuid";
	public static final String KAFKA_SERVER_PROP_DEPLOYMENT_KEY = "zq.queue.deployments";
	public static final String KAFKA_SERVER_PROP_DEFAULT_DEPLOYMENT_KEY = "zq.default.deployment";
	public static final String KAFKA_SERVER_PROP_URL_KEY = "url";
	public static final String KAFKA_SERVER_PROP_CONFIG_KEY = "config";
	public static final String KAFKA_SERVER_PROP_AUTH_KEY = "auth";
	public static final String KAFKA_SERVER_PROP_ISC_SIGNATURE_KEY = "isISCSignatureEnabled";
	public static final String KAFKA_SERVER_OAUTH_RSA_KEY_VERIFICATION_KEY = "isOAuthRSAKeyVerificationEnabled";
	public static final String KAFKA_SERVER_PRODUCER_THROTTLING_ENABLED_KEY = "isProducerThrottlingEnabled";


	public static final String KAFKA_SERVER_ORGIN_DC_VALIDATION_ENABLED_KEY = "isOriginDCValidationEnabled";
	public static final String SERVER_DC = "zq.dc";
	public static final String KAFKA_CONFIG_LISTENERS = "listeners";
	public static final String KAFKA_CONFIG_ENABLED_MECHANISMS = "sasl.enabled.mechanisms";
	public static final String KAFKA_CONFIG_BROKER_ID = "broker.id";

	public static final String PLAIN_LOGIN_MODULE_AUTHENTICATION_MECHANISM = "PLAIN";
	/**
	 * DUPLICATE_SWITCH and CONSUMER_ALIVE are boolean flags read from the SWITCH_METADATA object;
	 * PAYLOAD holds the updated ServiceAuthorizerInfo as a JSON string.
	 */
	public static final String DUPLICATE_SWITCH = "duplicate_switch";
	public static final String CONSUMER_ALIVE = "consumer_alive";
	public static final String PAYLOAD = "payload";
	public static final String SWITCH_METADATA = "switch_metadata";
	/**
	 * Key under which throwError stores the Error name.
	 */
	public static final String REASON = "reason";
}
