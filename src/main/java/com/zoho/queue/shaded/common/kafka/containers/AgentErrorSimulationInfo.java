/*
 * Holds error-simulation entries keyed by principal, each pairing an error ID with an absolute
 * expiry time in milliseconds; isValidKey decides whether a principal has a present, unexpired
 * entry, and getErrorIDForPrincipal then reads that entry's error ID.
 */
package com.zoho.queue.shaded.common.kafka.containers;

import com.zoho.queue.shaded.common.date.DateUtil;

import java.util.Map;

public class AgentErrorSimulationInfo
{
    public Map<String, AgentErrorSimulationEntry> principalVsEntry;

    public AgentErrorSimulationInfo()
    {
    }

    public AgentErrorSimulationInfo(Map<String, AgentErrorSimulationEntry> principalVsEntry)
    {
        this.principalVsEntry = principalVsEntry;
    }

    /**
     * Returns false when the map is null, the principal is absent, or the current time has reached
     * expiryTime; with expiryTime 5000, a check at time 5000 already returns false.
     */
    public boolean isValidKey(String principal)
    {
        if (principalVsEntry == null || !principalVsEntry.containsKey(principal))
        {
            return false;
        }

        if (DateUtil.getCurrentTimeMillis() >= getEntry(principal).expiryTime)
        {
            return false;
        }

        return true;
    }

    public AgentErrorSimulationEntry getEntry(String principal)
    {
        return principalVsEntry.get(principal);
    }

    /**
     * Reads the entry's field directly, so the principal must have an entry.
     */
    public Integer getErrorIDForPrincipal(String principal)
    {
        return getEntry(principal).errorID;
    }

    public static class AgentErrorSimulationEntry
    {
        public int errorID;
        public long expiryTime;

        public AgentErrorSimulationEntry()
        {
        }

        public AgentErrorSimulationEntry(int errorID, long expiryTime)
        {
            this.errorID = errorID;
            this.expiryTime = expiryTime;
        }

        public int getErrorID()
        {
            return errorID;
        }
    }
}
