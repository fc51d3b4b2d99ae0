/*
 * Holds one snapshot of authorization data: subnet-to-DC names, producer info per principal and
 * topic, consumer info per principal, group ID and topic, seal-message expiry per topic, and the
 * valid DC names. The lookup methods walk these nested maps one level at a time and return null as
 * soon as a level has no entry, so an unknown principal, group or topic gives null rather than an
 * exception. AuthInfo carries per-topic DC and rate details, and ConsumerAuthInfo adds the group
 * ID and an offset-storage flag.
 */
package com.zoho.queue.shaded.common.kafka.containers;

import com.zoho.queue.shaded.common.date.DateUtil;

import java.util.Map;
import java.util.Set;

public class ServiceAuthorizerInfo
{
    public final int version;
    public final long responseGeneratedTime;
    public Map<String, String> subnetVsDCName;
    public Map<String, Map<String, AuthInfo>> principalVsProducerInfo;
    public Map<String, Map<String, Map<String, ConsumerAuthInfo>>> principalVsGroupIDVsTopicVsConsumerInfo;
    public Map<String, Long> topicVsSealMsgExpiry;
    public Set<String> validDCNames;

    /**
     * Sets version and responseGeneratedTime to -1 and leaves every map null, so the maps must be
     * filled before any lookup method is called.
     */
    public ServiceAuthorizerInfo()
    {
        version = -1;
        responseGeneratedTime = -1;
    }

    /**
     * Stamps responseGeneratedTime with the current time at construction and stores the given maps
     * as they are.
     */
    public ServiceAuthorizerInfo(int version, Map<String, String> subNetVsDCName, Map<String, Map<String, AuthInfo>> principalVsProducerInfo, Map<String, Map<String, Map<String, ConsumerAuthInfo>>> principalVsGroupIDVsTopicVsConsumerInfo, Map<String, Long> topicVsSealMsgExpiry, Set<String> dcNames)
    {
        this.version = version;
        this.subnetVsDCName = subNetVsDCName;
        this.responseGeneratedTime = DateUtil.getCurrentTimeMillis();
        this.principalVsProducerInfo = principalVsProducerInfo;
        this.principalVsGroupIDVsTopicVsConsumerInfo = principalVsGroupIDVsTopicVsConsumerInfo;
        this.topicVsSealMsgExpiry = topicVsSealMsgExpiry;
        this.validDCNames = dcNames;
    }

    /**
     * Returns null for a topic with no expiry entry; the map itself must be non-null.
     */
    public Long getSealMsgExpiry(String topic)
    {
        return this.topicVsSealMsgExpiry.get(topic);
    }

    public AuthInfo getProducerAuthInfo(String principal, String topic)
    {
        Map<String, AuthInfo> topicVsInfo = principalVsProducerInfo.get(principal);
        if (topicVsInfo == null)
        {
            return null;
        }

        return topicVsInfo.get(topic);
    }

    private Map<String, ConsumerAuthInfo> getGroupAuthInfos(String principal, String groupID)
    {
        Map<String, Map<String, ConsumerAuthInfo>> groupIDVsTopicVsInfo = this.principalVsGroupIDVsTopicVsConsumerInfo.get(principal);
        if (groupIDVsTopicVsInfo == null)
        {
            return null;
        }

        return groupIDVsTopicVsInfo.get(groupID);
    }

    public ConsumerAuthInfo getConsumerAuthInfo(String principal, String groupID, String topic)
    {
        Map<String, ConsumerAuthInfo> topicVsInfo = getGroupAuthInfos(principal, groupID);
        if (topicVsInfo == null)
        {
            return null;
        }

        return topicVsInfo.get(topic);
    }

    /**
     * Returns whichever ConsumerAuthInfo the group's topic map yields first when iterated; if that
     * map is empty, next() throws NoSuchElementException.
     */
    public ConsumerAuthInfo getConsumerAuthInfo(String principal, String groupID)
    {
        Map<String, ConsumerAuthInfo> topicVsInfo = getGroupAuthInfos(principal, groupID);
        if (topicVsInfo == null)
        {
            return null;
        }

        return topicVsInfo.values().iterator().next();
    }

    public static class AuthInfo
    {
        public String topicName;
        public int activeTopicIndex;

        public int dcMode;
        public String lastWriteDC;

        public int maxProducerRate;

        public AuthInfo()
        {
        }

        /**
         * Defaults maxProducerRate to -1; within this class only ConsumerAuthInfo calls this
         * constructor.
         */
        private AuthInfo(String topicName, int activeTopicIndex, int dcMode, String lastWriteDC)
        {
            this(topicName, activeTopicIndex, dcMode, lastWriteDC, -1);
        }

        public AuthInfo(String topicName, int activeTopicIndex, int dcMode, String lastWriteDC, int maxProducerRate)
        {
            this.topicName = topicName;
            this.activeTopicIndex = activeTopicIndex;
            this.dcMode = dcMode;
            this.lastWriteDC = lastWriteDC;
            this.maxProducerRate = maxProducerRate;
        }

        /**
         * Returns dcMode as text, so a dcMode of 2 yields "2".
         */
        public String getDcMode()
        {
            return String.valueOf(this.dcMode);
        }
    }

    public static class ConsumerAuthInfo extends AuthInfo
    {
        public String groupID;
        public boolean offsetStorageNeeded;

        public ConsumerAuthInfo()
        {
        }

        /**
         * Passes -1 as activeTopicIndex, and the private AuthInfo constructor sets maxProducerRate
         * to -1; offsetStorageNeeded keeps its default of false.
         */
        public ConsumerAuthInfo(String topicName, int dcMode, String lastWriteDC, String groupID)
        {
            super(topicName, -1, dcMode, lastWriteDC);
            this.groupID = groupID;
        }
    }
}
