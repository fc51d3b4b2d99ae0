// Stand-in for the security framework's URLRule: the action rules of one URL path, by HTTP method.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

public class URLRule {

    final Map<String, ActionRule> methodVsActionRule = new HashMap<>();

    /**
     * The operation parameter is not used: the rules file keys actions by method alone.
     */
    public ActionRule getActionRule(String method, String operation) {
        return methodVsActionRule.get(method);
    }
}
