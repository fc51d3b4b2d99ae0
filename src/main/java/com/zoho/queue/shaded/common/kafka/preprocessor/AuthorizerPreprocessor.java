/*
 * A hook run during authorization that receives the principal's JSON attributes, the Kafka API
 * type, the request context and the requested actions; implementations may throw any Exception.
 */
package com.zoho.queue.shaded.common.kafka.preprocessor;

import com.zoho.queue.shaded.common.jsonorg.JSONObject;
import com.zoho.queue.shaded.org.apache.kafka.common.protocol.ApiKeys;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.Action;
import com.zoho.queue.shaded.org.apache.kafka.server.authorizer.AuthorizableRequestContext;

import java.util.List;

public interface AuthorizerPreprocessor
{
    public void process(JSONObject principalJSON, ApiKeys apiType, AuthorizableRequestContext requestContext, List<Action> actions) throws Exception;
}
