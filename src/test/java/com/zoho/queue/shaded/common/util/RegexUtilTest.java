/*
 * Checks AppNamedRegexPattern's named-group captures, its limit on how many groups are returned,
 * and its timeout. It then checks SecurityRegexUtil against named regexes from a rules file
 * registered in FILTER_INSTANCES. The uninitialised case has to run before registration, because
 * the entry is never removed.
 */
package com.zoho.queue.shaded.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.queue.shaded.common.exception.LogException;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class RegexUtilTest {

    @Test
    public void capturesByGroupNameUpToTheMapSize() {
        AppNamedRegexPattern pattern = AppNamedRegexPattern.compile("(?<user>\\w+)@(?<host>[\\w.]+)");
        // The match may sit inside longer text; the result maps each group name to the text it
        // captured.
        assertEquals(Map.of("user", "ann", "host", "example.org"), pattern.captures("mail ann@example.org now"));
        // The leading 1 keeps only the first named group, user.
        assertEquals(Map.of("user", "ann"), pattern.captures(1, "ann@example.org"));
        // No match gives null rather than an empty map.
        assertNull(pattern.captures("no address here"));
    }

    @Test
    public void aRunawayPatternIsStoppedByItsTimeout() {
        // (.*a){20} followed by $, on forty a's ending in "!", fails only after trying a huge
        // number of ways to split the a's, so only the timeout ends it.
        AppNamedRegexPattern pattern = AppNamedRegexPattern.compile("(?<run>(.*a){20})$");
        long start = System.currentTimeMillis();
        // The 200 ms limit makes captures throw IllegalStateException; the elapsed-time check
        // keeps it well under five seconds.
        assertThrows(IllegalStateException.class, () -> pattern.captures("a".repeat(40) + "!", 200));
        assertEquals(true, System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void validatesAgainstTheNamedRegexesOfTheSecurityRules() throws Exception {
        // Before any root path is set, validateRegex fails with INVALID_FIELD_VALUE.
        LogException uninitialised = assertThrows(LogException.class, () -> SecurityRegexUtil.validateRegex("host", "x"));
        assertEquals(LogException.LogErrorCodes.INVALID_FIELD_VALUE, uninitialised.getErrorCode());

        File rules = File.createTempFile("rules", ".xml");
        rules.deleteOnExit();
        // One named regex, "host": lowercase letters followed by .example.org.
        Files.writeString(rules.toPath(), "<security><regex name=\"host\" value=\"[a-z]+\\.example\\.org\"/></security>");
        SecurityFilterProperties properties = new SecurityFilterProperties();
        RuleSetParser.initSecurityRules(properties, rules);
        SecurityFilterProperties.FILTER_INSTANCES.put("test-root", properties);
        // The key chooses which FILTER_INSTANCES entry SecurityRegexUtil reads its regexes from.
        SecurityRegexUtil.setRootDirPath("test-root");

        // The host api.example.org matches the regex; the full URL does not, so
        // verifyWhiteListedURL fails with REGEX_NOT_MATCHED.
        SecurityRegexUtil.verifyWhiteListedHost(new HttpGet("http://api.example.org/x"), "host");
        LogException mismatch = assertThrows(LogException.class,
                () -> SecurityRegexUtil.verifyWhiteListedURL(new HttpGet("http://api.example.org/x"), "host"));
        assertEquals(LogException.LogErrorCodes.REGEX_NOT_MATCHED, mismatch.getErrorCode());
        // A name with no regex in the rules fails with DATA_NOT_FOUND.
        LogException unknown = assertThrows(LogException.class, () -> SecurityRegexUtil.validateRegex("port", "80"));
        assertEquals(LogException.LogErrorCodes.DATA_NOT_FOUND, unknown.getErrorCode());
    }
}
