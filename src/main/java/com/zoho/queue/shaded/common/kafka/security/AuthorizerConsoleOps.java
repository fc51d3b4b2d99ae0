/*
 * Fetches per-deployment authorization metadata from the queue server over HTTP and stores it in
 * ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO, where AuthorizerUtil reads it to authorize requests. It
 * also asks the server to switch a topic's or consumer group's write DC, then stores the updated
 * metadata from the reply. triggerSwitch always ends by throwing an ApiException: a successful
 * switch is reported as SWITCH_DETECTED or SWITCH_ALREADY_TRIGGERED and any failure as a switch
 * error. getMetaFromServer schedules itself for periodic refresh the first time it runs.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.common.exception.LogException;
import com.zoho.queue.shaded.common.json.JacksonLibrary;
import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.kafka.containers.ServiceAuthorizerInfo;
import com.zoho.queue.shaded.common.kafka.security.util.Error;
import com.zoho.queue.shaded.common.util.logging.LoggerUtil;
import com.zoho.queue.shaded.org.apache.http.client.utils.URIBuilder;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ApiException;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizerConsoleOps {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizerConsoleOps.class);

	/**
	 * Set once the periodic refresh is scheduled, so later runs, including the scheduled ones, do
	 * not schedule another task.
	 */
	private static final AtomicBoolean IS_AUTH_META_SCHEDULED = new AtomicBoolean(false);
	/**
	 * Both paths are set on each deployment's queue URL with setPath, replacing any path that URL
	 * already has.
	 */
	private static final String AUTH_META_URL = "/serviceAuthDetails.zl";
	private static final String SWITCH_TRIGGER_URL = "/serviceSwitch.zl";

	/**
	 * Builds one request per deployment, adding a throttleInfo query parameter when the throttle
	 * manager has data. If the deserialized reply is non-null, it replaces that deployment's entry
	 * in the shared map; otherwise the previous entry stays.
	 */
	public static void getMetaFromServer() {
		try {
			Map<String, QueueDeploymentInfo> deploymentVsDeploymentInfo = KafkaServerProperties.getDeploymentVsDeploymentInfo();
			for (Entry<String, QueueDeploymentInfo> entry : deploymentVsDeploymentInfo.entrySet()) {
				String deploymentName = entry.getKey();
				// Each deployment has its own try block, so a network or parsing failure for one
				// deployment is logged and the loop goes on to the next.
				try {
					QueueDeploymentInfo deploymentInfo = entry.getValue();
					String throttleInfo = ZQThrottleMetricManager.getInstance().getThrottleInfo(deploymentName);
					URIBuilder uriBuilder = new URIBuilder(deploymentInfo.getQueueUrl()).setPath(AUTH_META_URL);
					if(throttleInfo != null) {
						uriBuilder.addParameter("throttleInfo", throttleInfo);
					}
					// This string is built only for the debug log; the request builds the URI
					// again.
					String authMetaURL = uriBuilder.build().toString();
					LOGGER.debug("Reloading AuthMeta from the server URL {}", authMetaURL);
					byte[] baResult = KafkaConnectionUtil.executeGet(uriBuilder.build(),
							deploymentInfo.isISCSignatureEnabled(), byte[].class);
					if (baResult != null) {
						LOGGER.debug("AuthInfo Object received is {}",
								new LoggerUtil.StringByteArrayWrapper(baResult));
						ServiceAuthorizerInfo authInfo = JacksonLibrary.MAPPER.readValue(baResult,
								ServiceAuthorizerInfo.class);
						ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.put(deploymentName, authInfo);
					}
				} catch (Exception e) {
					LOGGER.error("Exception while fetching meta from server for " + deploymentName, e);
				}
			}
		} finally {
			// Being in finally, the refresh is scheduled even if reading the deployment map
			// throws. The first delay and the period are both AUTH_META_REFRESH_INTERVAL (180000
			// ms).
			if (!IS_AUTH_META_SCHEDULED.get()) {
				ZQAgentScheduleManager.scheduleWithFixedDelay(AuthorizerConsoleOps::getMetaFromServer,
						AuthorizerUtil.AUTH_META_REFRESH_INTERVAL, AuthorizerUtil.AUTH_META_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
				IS_AUTH_META_SCHEDULED.set(true);
			}
		}
	}

	/**
	 * Sends zuid, dcMode, dcName, component and either groupName (consumer) or topicName
	 * (producer) to the switch endpoint. On a success ErrorCode, it parses the payload, replaces
	 * the deployment's auth info, then throws the switch result. If a consumer is still alive, it
	 * throws CONSUMER_RUNNING_IN_REMOTE_DC. A null response, another error code, or any other
	 * exception ends in SWITCH_FAILED.
	 */
	static void triggerSwitch(String principal, String topicOrGroupName, String dcName, String dcMode, String deployment, boolean isConsumer) throws ApiException {
		try {
			QueueDeploymentInfo deploymentInfo = KafkaServerProperties.getQueueDeploymentInfo(deployment);
			String zqUrl = deploymentInfo.getQueueUrl();
			URIBuilder uriBuilder = new URIBuilder(zqUrl).setPath(SWITCH_TRIGGER_URL);
			uriBuilder.addParameter("zuid", principal).addParameter("dcMode", dcMode);
			uriBuilder.addParameter("dcName", dcName).addParameter("component", isConsumer ? "CONSUMER" : "PRODUCER");
			uriBuilder.addParameter(isConsumer ? "groupName" : "topicName", topicOrGroupName);
			JSONObject response = KafkaConnectionUtil.executePost(uriBuilder.build(),
					deploymentInfo.isISCSignatureEnabled(), JSONObject.class);
			if (response != null) {
				JSONObject switchMetaJSON = response.optJSONObject(Constants.SWITCH_METADATA);
				// getInt throws when ErrorCode is missing; the catch below turns that into
				// SWITCH_FAILED.
				int errorCode = response.getInt("ErrorCode");
				if (errorCode == LogException.LogErrorCodes.SUCCESS.getErrorCode()) {
					String payload = response.getString(Constants.PAYLOAD);
					ServiceAuthorizerInfo updatedServiceAuthorizerInfo = JacksonLibrary.MAPPER.readValue(payload,
							ServiceAuthorizerInfo.class);
					updateAuthInfo(deployment, updatedServiceAuthorizerInfo);
					Error error = getSwitchErrorCode(switchMetaJSON);
					if (isConsumer) {
						LOGGER.info(getConsumerSwitchMessage(error, topicOrGroupName,
								updatedServiceAuthorizerInfo.getConsumerAuthInfo(principal, topicOrGroupName).lastWriteDC));
						throwSwitchError(isConsumer, topicOrGroupName, error);
					} else {
						String topicWithoutIndex = AuthorizerUtil.getTopicWithoutIndex(topicOrGroupName);
						int activeTopicIndex = updatedServiceAuthorizerInfo
								.getProducerAuthInfo(principal, topicWithoutIndex).activeTopicIndex;
						// The producer gets the active topic name; for example, base "orders" with
						// activeTopicIndex 2 gives "orders_2".
						AuthorizerUtil.throwError(error, topicWithoutIndex + "_" + activeTopicIndex, null);
					}
				} else {
					if (switchMetaJSON != null && switchMetaJSON.optBoolean(Constants.CONSUMER_ALIVE)) {
						LOGGER.info("Sync consumer group offsets failed for GroupID : {}, due to consumer instance(s) already running in {}", topicOrGroupName, dcName);
						throwSwitchError(isConsumer, topicOrGroupName, Error.CONSUMER_RUNNING_IN_REMOTE_DC);
					}
					LOGGER.error("Exception on Switch Trigger {}, Response received {}", errorCode, response);
				}
			}
			// Reached only when the response was null or had an error code without a live
			// consumer, because every branch above throws.
			throwSwitchError(isConsumer, topicOrGroupName, Error.SWITCH_FAILED);
		} catch (Exception e) {
			// The switch errors thrown inside the try are ApiExceptions caught here; they are
			// rethrown as they are, so they are not replaced by SWITCH_FAILED.
			if (e instanceof ApiException) {
				throw (ApiException) e;
			}
			LOGGER.error("Exception while triggering switch", e);
			throwSwitchError(isConsumer, topicOrGroupName, Error.SWITCH_FAILED);
		}
	}

	/**
	 * For a consumer the first throwError throws, so the lines after it run only for producers.
	 * The topic's index suffix is removed, so "orders_3" is reported as "orders".
	 */
	private static void throwSwitchError(boolean isConsumer, String producerTopic, Error errorToBeThrown) {
		if (isConsumer) {
			AuthorizerUtil.throwError(errorToBeThrown);
		}
		String topicWithoutIndex = AuthorizerUtil.getTopicWithoutIndex(producerTopic);
		AuthorizerUtil.throwError(errorToBeThrown, topicWithoutIndex, null);
	}

	/**
	 * For example, group "g1" and lastWriteDC "X" give "GroupID : g1 already switched, LastWriteDC
	 * - X" for a duplicate switch, or "LastWriteDC - X updated for GroupID : g1" otherwise.
	 */
	private static String getConsumerSwitchMessage(Error error, String groupName, String lastWriteDC) {
		if(error.equals(Error.SWITCH_ALREADY_TRIGGERED)) {
			return "GroupID : " + groupName + " already switched, LastWriteDC - " + lastWriteDC;
		}
		return "LastWriteDC - " + lastWriteDC + " updated for GroupID : " + groupName;
	}

	/**
	 * A missing switch_metadata object, or one without a true duplicate flag, counts as a newly
	 * detected switch.
	 */
	private static Error getSwitchErrorCode(JSONObject switchMetaJSON) {
		if(isSwitchAlreadyTriggered(switchMetaJSON)) {
			return Error.SWITCH_ALREADY_TRIGGERED;
		}
		return Error.SWITCH_DETECTED;
	}

	private static boolean isSwitchAlreadyTriggered(JSONObject switchMetaJSON) {
		if(switchMetaJSON != null) {
			return switchMetaJSON.optBoolean(Constants.DUPLICATE_SWITCH);
		}
		return false;
	}

	/**
	 * Replaces the whole ServiceAuthorizerInfo for the deployment, not just the switched entry.
	 */
	private static void updateAuthInfo(String deployment, ServiceAuthorizerInfo updatedServiceAuthorizerInfo) {
		ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.put(deployment, updatedServiceAuthorizerInfo);
	}
}
