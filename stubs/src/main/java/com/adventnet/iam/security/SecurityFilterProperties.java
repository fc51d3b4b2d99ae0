// Stand-in for the security framework's SecurityFilterProperties: the rules that
// RuleSetParser loaded from a plain XML rules file (named regexes and URL rules).
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class SecurityFilterProperties {

    public static final Map<String, SecurityFilterProperties> FILTER_INSTANCES = new ConcurrentHashMap<>();

    private static volatile String serviceName;

    final Map<String, Pattern> regexPatterns = new HashMap<>();
    final Map<String, URLRule> urlRules = new HashMap<>();

    public static SecurityFilterProperties getInstance(String name) {
        return FILTER_INSTANCES.get(name);
    }

    /**
     * The service this process signs as, from the last rules file that named one.
     */
    public static String getServiceName() {
        return serviceName;
    }

    static void setServiceName(String name) {
        serviceName = name;
    }

    public Pattern getRegexPattern(String name) {
        return regexPatterns.get(name);
    }

    public URLRule getURLRule(String path) {
        return urlRules.get(path);
    }
}
