/*
 * Fetches the error simulation settings from a server on a timer and keeps the last parsed result
 * in a static field for other classes in this package to read. Each run builds the request URL
 * from the queue base URL and the endpoint path, adds the broker ID, reads the response as raw
 * bytes and parses them into an AgentErrorSimulationInfo with Jackson. A failed run only logs a
 * warning and keeps the earlier value. getInstance creates one shared task on its first call and
 * returns that same task on later calls.
 */
package com.zoho.queue.shaded.common.kafka.preprocessor;

import com.zoho.queue.shaded.common.json.JacksonLibrary;
import com.zoho.queue.shaded.common.kafka.containers.AgentErrorSimulationInfo;
import com.zoho.queue.shaded.common.kafka.security.KafkaConnectionUtil;
import com.zoho.queue.shaded.common.kafka.security.KafkaServerProperties;
import com.zoho.queue.shaded.common.util.logging.LoggerUtil;
import com.zoho.queue.shaded.org.apache.http.client.utils.URIBuilder;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentErrorSimMetaFetchTimerTask extends TimerTask
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentErrorSimMetaFetchTimerTask.class);
    private static final String ERROR_SIMULATION_INFO_META_URL = "/getAgentErrorSimulationInfo.zl";
    private static volatile AgentErrorSimMetaFetchTimerTask instance = null;

    /**
     * Null until the first run that succeeds. It is assigned only after parsing succeeds, so a
     * failed fetch or parse never clears an older value.
     */
    private static volatile AgentErrorSimulationInfo agentErrorSimulationInfo = null;

    public static AgentErrorSimMetaFetchTimerTask getInstance()
    {
        if (instance == null)
        {
            LOGGER.info("Agent Error Simulation meta fetch initializing...");
            instance = new AgentErrorSimMetaFetchTimerTask();
        }
        LOGGER.info("Agent Error Simulation meta fetch instance is {} ", instance);
        return instance;
    }

    @Override
    public void run()
    {
        try
        {
            // setPath replaces any path already on the base URL with the endpoint path, and the
            // broker ID goes on as a query parameter.
            URIBuilder agentErrorSimulationMetaURL = new URIBuilder(KafkaServerProperties.getQueueCSEZUrl())
                    .setPath(ERROR_SIMULATION_INFO_META_URL);
            agentErrorSimulationMetaURL.addParameter("brokerID", KafkaServerProperties.getBrokerID());
            // The body is read as bytes so the same bytes can be parsed and then logged.
            byte[] errorSimInfoBA = KafkaConnectionUtil.executeGet(agentErrorSimulationMetaURL.build(), false,
                    byte[].class);
            agentErrorSimulationInfo = JacksonLibrary.MAPPER.readValue(errorSimInfoBA, AgentErrorSimulationInfo.class);
            LOGGER.info("AgentErrorSimulationInfo received is {}", new LoggerUtil.StringByteArrayWrapper(errorSimInfoBA));
        }
        catch (Exception e)
        {
            LOGGER.warn("Exception while fetching error simulation meta from server", e);
        }
    }

    /**
     * Package-private accessor that returns null until a fetch succeeds.
     */
    static AgentErrorSimulationInfo getAgentErrorSimInfoInstance()
    {
        return agentErrorSimulationInfo;
    }
}
