/*
 * Checks strings, and the host or full URI of an outgoing HTTP request, against regular
 * expressions looked up by name in SecurityFilterProperties. setRootDirPath must be called first,
 * because the static root directory it stores is what getRegexPatternFromSecurityXML passes to
 * SecurityFilterProperties.getInstance. While that directory is null, every lookup throws.
 * Failures surface as LogException, and its error code tells an unset root, an unknown regex name
 * and a non-matching value apart.
 */
package com.zoho.queue.shaded.common.util;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.queue.shaded.common.exception.LogException;
import com.zoho.queue.shaded.org.apache.http.client.methods.HttpRequestBase;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityRegexUtil
{
    private static final Logger LOGGER = Logger.getLogger(SecurityRegexUtil.class.getName());
    /**
     * Shared by all callers; null until setRootDirPath runs.
     */
    private static String rootDirPath = null ;

    private SecurityRegexUtil() {
        // Thrown even when called reflectively, so no instance is ever made.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
    public static void setRootDirPath(String rootDir){
        rootDirPath = rootDir;
        LOGGER.log(Level.INFO, "Root Directory path {0}", rootDirPath);
    }
    
    /**
     * To verify whether HTTP Request Host is White Listed.
     * @param request 
     * @param whiteListedDomainUrlRegexName 
     * @throws LogException
     */
    public static void verifyWhiteListedHost(HttpRequestBase request, String whiteListedDomainUrlRegexName) throws LogException
    {
        // Only the host part is tested, so the path and query never affect the result.
        String host = request.getURI().getHost();
        validateRegex(whiteListedDomainUrlRegexName,host);
    }
    /**
     * To verify whether HTTP Request URL is White Listed.
     * @param request 
     * @param whiteListedDomainUrlRegexName 
     * @throws LogException
     */
    public static void verifyWhiteListedURL(HttpRequestBase request, String whiteListedDomainUrlRegexName) throws LogException
    {
        // The whole URI string, including scheme, path and query, must match.
        String hostURL = request.getURI().toString();
        validateRegex(whiteListedDomainUrlRegexName,hostURL);
    }
    
    /**
     * To validate data with given field against a regex.
     * @param regextNameInSecurityXML 
     * @param content 
     * @throws LogException
     */
    public static void validateRegex(String regextNameInSecurityXML, String content) throws LogException
    {            
        Pattern pattern = getRegexPatternFromSecurityXML(regextNameInSecurityXML);
        Matcher matcher = pattern.matcher(content);

        // matches() needs the entire content to match, not a substring: the pattern a+ accepts aaa
        // but rejects aab.
        if (!matcher.matches())
        {
            throw new LogException(LogException.LogErrorCodes.REGEX_NOT_MATCHED, content + " is not matched with " + pattern.pattern());
        }
    }

    public static Pattern getRegexPatternFromSecurityXML(String regexName) throws LogException
    {
        // Checked before any lookup, so an unset root gives INVALID_FIELD_VALUE instead of a
        // lookup with a null directory.
        if (rootDirPath == null){
            throw new LogException(LogException.LogErrorCodes.INVALID_FIELD_VALUE, "Root Directory not initialized");
        }
        SecurityFilterProperties securityfilterproperties = SecurityFilterProperties.getInstance(rootDirPath);

        Pattern regexPattern = securityfilterproperties.getRegexPattern(regexName);
        // Unknown names become DATA_NOT_FOUND, so a returned pattern is never null.
        if (regexPattern == null)
        {
            String errorMsg = "Regex Pattern with the name "+regexName+" not found";
            throw new LogException(LogException.LogErrorCodes.DATA_NOT_FOUND, errorMsg);
        }
        return regexPattern;
    }
}
