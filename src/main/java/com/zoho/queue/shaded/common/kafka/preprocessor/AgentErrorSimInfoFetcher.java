/*
 * Fetches this broker's agent error-simulation settings over HTTP and caches the parsed result in
 * a static field. updateAgentErrorSimulationInfo replaces the cached value only when a non-null
 * response parses successfully. getAgentErrorSimInfoInstance returns whatever was last stored,
 * which is null until the first successful fetch.
 */
package com.zoho.queue.shaded.common.kafka.preprocessor;

import com.zoho.queue.shaded.common.json.JacksonLibrary;
import com.zoho.queue.shaded.common.kafka.containers.AgentErrorSimulationInfo;
import com.zoho.queue.shaded.common.kafka.security.KafkaConnectionUtil;
import com.zoho.queue.shaded.common.kafka.security.KafkaServerProperties;
import com.zoho.queue.shaded.common.util.logging.LoggerUtil;
import com.zoho.queue.shaded.org.apache.http.client.utils.URIBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentErrorSimInfoFetcher
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentErrorSimInfoFetcher.class);

    private static final String ERROR_SIMULATION_INFO_META_URL = "/getAgentErrorSimulationInfo.zl";


    /**
     * Volatile so that a reading thread sees the reference written by the latest update.
     */
    private static volatile AgentErrorSimulationInfo agentErrorSimulationInfo = null;

    static void updateAgentErrorSimulationInfo()
    {
        try
        {
            // Takes the queue server's base URL, sets its path to the meta endpoint and adds the
            // broker ID as a query parameter.
            URIBuilder agentErrorSimulationMetaURL = new URIBuilder(KafkaServerProperties.getQueueCSEZUrl()).setPath(ERROR_SIMULATION_INFO_META_URL);
            agentErrorSimulationMetaURL.addParameter("brokerID", KafkaServerProperties.getBrokerID());

            byte[] errorSimInfoBA = KafkaConnectionUtil.executeGet(agentErrorSimulationMetaURL.build(), false, byte[].class);

            if (errorSimInfoBA == null)
            {
                return;
            }

            agentErrorSimulationInfo = JacksonLibrary.MAPPER.readValue(errorSimInfoBA, AgentErrorSimulationInfo.class);
            LOGGER.info("AgentErrorSimulationInfo received is {}", new LoggerUtil.StringByteArrayWrapper(errorSimInfoBA));
        }
        catch (Exception e)
        {
            // Failures are only logged, so the previously cached value stays in place.
            LOGGER.warn("Exception while fetching error simulation meta from server", e);
        }
    }

    static AgentErrorSimulationInfo getAgentErrorSimInfoInstance()
    {
        return agentErrorSimulationInfo;
    }
}
