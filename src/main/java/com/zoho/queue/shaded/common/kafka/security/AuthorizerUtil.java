/*
 * Decides whether a Kafka request on a topic or consumer group is allowed, using the deployment's
 * ServiceAuthorizerInfo from ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO. Topic names are read as a base
 * name plus a numeric index after the last underscore, and may carry a DC segment. A request is
 * denied either by returning false or by throwError, which throws an ApiException whose message is
 * a JSON reason. The checks cover permission, DC mode, the active topic index, producer throttling
 * and seal expiry. When a caller's DC mode matches but its DC differs from lastWriteDC,
 * AuthorizerConsoleOps.triggerSwitch is called.
 */
package com.zoho.queue.shaded.common.kafka.security;

import com.zoho.queue.shaded.common.date.DateUtil;
import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.common.kafka.containers.ServiceAuthorizerInfo;
import com.zoho.queue.shaded.common.kafka.containers.ServiceAuthorizerInfo.AuthInfo;
import com.zoho.queue.shaded.common.kafka.containers.ServiceAuthorizerInfo.ConsumerAuthInfo;
import com.zoho.queue.shaded.common.kafka.security.util.Error;
import com.zoho.queue.shaded.org.apache.commons.lang3.StringUtils;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ApiException;
import com.zoho.queue.shaded.org.apache.kafka.common.errors.ClusterAuthorizationException;
import com.zoho.queue.shaded.org.apache.kafka.common.protocol.ApiKeys;
import com.zoho.queue.shaded.org.apache.kafka.common.resource.ResourcePattern;
import com.zoho.queue.shaded.org.apache.kafka.common.security.auth.SecurityProtocol;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizableRequestContext;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class AuthorizerUtil {

	/**
	 * 3 minutes, which is 180000 ms.
	 */
	public static final long AUTH_META_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(3);
	/**
	 * Configured mode "2" accepts any incoming DC mode. An incoming mode of "2" never meets the
	 * switch condition.
	 */
	private static final String DC_SPECIFIC_TOPIC_DC_MODE = "2";
	/**
	 * The topic must contain an underscore followed by an integer, so "orders_3" gives base
	 * "orders" and index 3. Otherwise substring or parseInt throws.
	 */
	static boolean isAllowedTopic(String principal, String dcName, String dcMode, String groupID, String deployment,
			ApiKeys apiType, ResourcePattern resourcePattern, InetAddress clientAddress) {
		String topic = resourcePattern.name();
		String dcFromTopic = getTopicDC(topic);
		int lastIdx = topic.lastIndexOf('_');
		String topicWithoutIndex = topic.substring(0, lastIdx);
		int incomingIndex = Integer.parseInt(topic.substring(lastIdx + 1));
		ServiceAuthorizerInfo authInfoFromServer = ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.get(deployment);
		switch (apiType) {
			case FETCH:
			case LIST_OFFSETS:
			case OFFSET_FETCH:
			case OFFSET_COMMIT:
				// Fetched before the permission check so it can be tested for a switch. It is
				// non-null past the check because the check throws NO_PERMISSION on a null entry.
				AuthInfo authInfo = authInfoFromServer.getConsumerAuthInfo(principal, groupID, topicWithoutIndex);
				if(isAllowedConsumer(authInfoFromServer, principal, topicWithoutIndex, incomingIndex, topic, deployment, dcName, dcMode, groupID)) {
					if (isSwitchCondition(authInfo, dcName, dcMode)) {
						// Consumer switches are requested for the group ID, not the topic.
						AuthorizerConsoleOps.triggerSwitch(principal, groupID, dcName, dcMode, deployment, true);
					}
					// Seal expiry is looked up by the full indexed topic name.
					if (isSealMsgExpired(authInfoFromServer, topic)) {
						throwError(Error.SEAL_RECORD_EXPIRED);
					}
					return true;
				} else {
					return false;
				}
			case PRODUCE:
				// A topic naming a DC other than this broker's DC is rejected; when either DC is
				// unknown, the check is skipped.
				if(dcFromTopic != null && ZQAuthorizer.serverDC != null && !dcFromTopic.equalsIgnoreCase(ZQAuthorizer.serverDC)) {
					throwError(Error.REMOTE_DC_SPECIFIC_TOPIC_USAGE);
				}
				if (dcFromTopic != null) {
					// Forcing mode "2" means the topic's configured mode must also be "2" to pass
					// the DC mode check, and no switch can be triggered.
					dcMode = DC_SPECIFIC_TOPIC_DC_MODE;
				}
				return isAllowedProducer(authInfoFromServer, principal, topicWithoutIndex, incomingIndex, topic, deployment, dcName, dcMode, clientAddress);
			case DESCRIBE_CONFIGS:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Both permission failures and DC mode failures throw inside authorizeGroupCall, so
	 * groupAuthInfo is non-null after it. Only group APIs are handled; any other API type returns
	 * false.
	 */
	static boolean isAllowedGroup(String principal, String dcName, String dcMode, String deployment, ApiKeys apiType,
			ResourcePattern resourcePattern) {
		ServiceAuthorizerInfo authInfoFromServer = ZQAuthorizer.DEPLOYMENT_VS_AUTH_INFO.get(deployment);
		String groupIDFromResource = resourcePattern.name();
		switch (apiType) {
			case OFFSET_FETCH:
			case OFFSET_COMMIT:
			case FIND_COORDINATOR:
			case JOIN_GROUP:
			case SYNC_GROUP:
			case HEARTBEAT:
			case LEAVE_GROUP:
				ConsumerAuthInfo groupAuthInfo = authInfoFromServer.getConsumerAuthInfo(principal, groupIDFromResource);
				if (authorizeGroupCall(groupAuthInfo, dcMode)) {
					// An offset commit is rejected when the group has offset storage turned off,
					// even if everything else is allowed.
					if(apiType == ApiKeys.OFFSET_COMMIT && !groupAuthInfo.offsetStorageNeeded) {
						throwError(Error.OFFSET_COMMIT_DISABLED);
					}
					boolean dcSpecificGroup = DC_SPECIFIC_TOPIC_DC_MODE.equals(String.valueOf(groupAuthInfo.dcMode));
					if (!dcSpecificGroup && isSwitchCondition(groupAuthInfo, dcName, dcMode)) {
						AuthorizerConsoleOps.triggerSwitch(principal, groupIDFromResource, dcName, dcMode, deployment, true);
					}
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Throttling runs only when the principal has a producer entry and the deployment enables
	 * producer throttling; the entry's maxProducerRate is passed as the limit.
	 */
	private static boolean isAllowedProducer(ServiceAuthorizerInfo authInfoFromServer,String principal,
			String topicWithoutIndex, int incomingIndex, String topic, String deployment, String dcName, String dcMode, InetAddress clientAddress) {
		AuthInfo producerAuthInfo = authInfoFromServer.getProducerAuthInfo(principal, topicWithoutIndex);
		// Throttling is checked before the other permission checks, so a throttled producer gets
		// THROTTLED rather than a DC mode or index error. One with no permission gets NO_PERMISSION.
		if(producerAuthInfo != null && KafkaServerProperties.getQueueDeploymentInfo(deployment).isProducerThrottleEnabled() && ZQThrottleMetricManager.throttleProducer(topic, producerAuthInfo.maxProducerRate, deployment, principal, clientAddress)) {
			throwError(Error.THROTTLED);
		}
		return authorizeTopicCall(producerAuthInfo, principal, topic, deployment, incomingIndex, dcName, dcMode, true);
	}

	/**
	 * Needs both the topic-level entry for principal, group and topic and the group-level entry
	 * for principal and group. The active index is not checked, so consumers may read any index.
	 */
	private static boolean isAllowedConsumer(ServiceAuthorizerInfo authInfoFromServer, String principal,
			String topicWithoutIndex, int incomingIndex, String topic, String deployment, String dcName, String dcMode, String groupID) {
		return authorizeTopicCall(authInfoFromServer.getConsumerAuthInfo(principal, groupID, topicWithoutIndex),
				principal, topic, deployment, incomingIndex, dcName, dcMode, false)
				&& authorizeGroupCall(authInfoFromServer.getConsumerAuthInfo(principal, groupID), dcMode);
	}

	/**
	 * Returns true or throws. For example, configured mode "1" with incoming mode "0" throws
	 * WRONG_DC_MODE_USAGE, but configured mode "2" accepts either.
	 */
	private static boolean authorizeTopicCall(AuthInfo authInfo, String principal, String topic, String deployment,
			int incomingIndex, String dcName, String dcMode, boolean checkActiveIndex) {
		if (authInfo == null) {
			throwError(Error.NO_PERMISSION);
		}
		String configuredDCMode = authInfo.getDcMode();
		if (!configuredDCMode.equals(DC_SPECIFIC_TOPIC_DC_MODE) && !dcMode.equals(configuredDCMode)) {
			throwError(Error.WRONG_DC_MODE_USAGE);
		}
		// Only producers (checkActiveIndex true) trigger a switch here; triggerSwitch throws its
		// result.
		if (checkActiveIndex && isSwitchCondition(authInfo, dcName, dcMode)) {
			triggerSwitch(principal, topic, dcName, dcMode, deployment);
			return true;
		}
		// Example: if the active index is 2 and a producer writes "orders_1", it gets
		// NON_ACTIVE_TOPIC_USAGE with active_topic "orders_2".
		if (checkActiveIndex && authInfo.activeTopicIndex != incomingIndex) {
			throwError(Error.NON_ACTIVE_TOPIC_USAGE, authInfo.topicName + "_" + authInfo.activeTopicIndex, null);
		}
		return true;
	}

	private static boolean authorizeGroupCall(ConsumerAuthInfo authInfo, String dcMode) {
		if (authInfo == null) {
			throwError(Error.NO_PERMISSION);
		}
		String configuredDCMode = authInfo.getDcMode();
		if (!configuredDCMode.equals(DC_SPECIFIC_TOPIC_DC_MODE) && !dcMode.equals(configuredDCMode)) {
			throwError(Error.WRONG_DC_MODE_USAGE);
		}
		return true;
	}

	/**
	 * True only when the incoming mode is not "2", equals the configured mode, and the caller's DC
	 * differs from lastWriteDC. For example, mode "1" configured as 1, from DC "Y" while
	 * lastWriteDC is "X", gives true.
	 */
	private static <T extends AuthInfo> boolean isSwitchCondition(T authInfo, String dcName, String dcMode) {
		return !dcMode.equals(DC_SPECIFIC_TOPIC_DC_MODE) && dcMode.equals(String.valueOf(authInfo.dcMode))
				&& !dcName.equals(authInfo.lastWriteDC);
	}

	public static void throwError (Error error) throws ApiException {
		throwError(error, null, null);
	}

	/**
	 * The error body is JSON holding the Error's name under "reason", plus "active_topic" and
	 * "message". Callers pass an indexed topic name such as "orders_2" or a base name as
	 * activeTopicIndex.
	 */
	public static void throwError (Error error, String activeTopicIndex, String message) throws ApiException {
		JSONObject errorJO = new JSONObject();
		errorJO.put(Constants.REASON, error.name());
		errorJO.put("active_topic", activeTopicIndex);
		errorJO.put("message", message);
		throw error.createException(errorJO.toString());
	}

	/**
	 * "orders_3" gives "orders"; a name with no underscore throws StringIndexOutOfBoundsException.
	 */
	static String getTopicWithoutIndex(String topic) {
		int lastIdx = topic.lastIndexOf('_');
		return topic.substring(0, lastIdx);
	}

	/**
	 * Takes the segment between the third-last and second-last underscores, so "orders_ab1_main_0"
	 * gives "ab1". It counts as a DC if it is two letters then a digit, or "development". With
	 * fewer than two underscores, the second-last index is -1 and Math.max makes the end 0;
	 * "orders_0", for example, gives "", which returns null.
	 */
	private static String getTopicDC(String topic) {
		int lastOrdinalIndexOf2 = StringUtils.lastOrdinalIndexOf(topic, "_", 2);
		int lastOrdinalIndexOf3 = StringUtils.lastOrdinalIndexOf(topic, "_", 3);
		String dc = topic.substring(lastOrdinalIndexOf3+1, Math.max(lastOrdinalIndexOf2, 0));
		boolean isDC = (dc.length() == 3 && Character.isAlphabetic(dc.charAt(0)) && Character.isAlphabetic(dc.charAt(1)) &&
				Character.isDigit(dc.charAt(2))) || dc.equalsIgnoreCase("development");
		return isDC ? dc : null;
	}

	/**
	 * Producer form: the topic name is sent as the switch target.
	 */
	private static void triggerSwitch(String principal, String topic, String dcName, String dcMode, String deployment) throws ClusterAuthorizationException {
		AuthorizerConsoleOps.triggerSwitch(principal, topic, dcName, dcMode, deployment, false);
	}

	/**
	 * The expiry is in epoch milliseconds and must be strictly passed. A topic with no expiry
	 * never counts as expired.
	 */
	private static boolean isSealMsgExpired(ServiceAuthorizerInfo authInfoFromServer, String topic) {
		Long sealMsgExpiry = authInfoFromServer.getSealMsgExpiry(topic);
		if(sealMsgExpiry != null) {
			return DateUtil.getCurrentTimeMillis() > sealMsgExpiry;
		}
		return false;
	}

	/**
	 * Only non-METADATA requests over SASL_PLAINTEXT on a listener other than
	 * ZQAuthorizer.listenerNameToBeAllowed need authorization; all others skip it.
	 */
	static boolean isAuthNeeded(AuthorizableRequestContext requestContext, ApiKeys apiType) {
		if (apiType != ApiKeys.METADATA && requestContext.securityProtocol() == SecurityProtocol.SASL_PLAINTEXT &&
				!requestContext.listenerName().equals(ZQAuthorizer.listenerNameToBeAllowed)) {
			return true;
		}
		return false;
	}

}
