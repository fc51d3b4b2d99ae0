// Stand-in for the security framework's RuleSetParser. It reads a plain XML rules file:
//   <security service="name">
//     <regex name="..." value="..."/>
//     <url path="/x.zl"><action method="GET" internal="true" services="a,b"/></url>
//     <private-key>...</private-key>
//   </security>
// Every element is optional; a missing or malformed file throws.
package com.adventnet.iam.security;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RuleSetParser {

    public static void initSecurityRules(SecurityFilterProperties properties, File rulesFile) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rulesFile).getDocumentElement();
        if (root.hasAttribute("service")) {
            SecurityFilterProperties.setServiceName(root.getAttribute("service"));
        }
        NodeList regexes = root.getElementsByTagName("regex");
        for (int i = 0; i < regexes.getLength(); i++) {
            Element regex = (Element) regexes.item(i);
            properties.regexPatterns.put(regex.getAttribute("name"), Pattern.compile(regex.getAttribute("value")));
        }
        NodeList urls = root.getElementsByTagName("url");
        for (int i = 0; i < urls.getLength(); i++) {
            Element url = (Element) urls.item(i);
            URLRule urlRule = new URLRule();
            NodeList actions = url.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                Element action = (Element) actions.item(j);
                urlRule.methodVsActionRule.put(action.getAttribute("method"), new ActionRule(
                        Boolean.parseBoolean(action.getAttribute("internal")),
                        Arrays.asList(action.getAttribute("services").split("\\s*,\\s*"))));
            }
            properties.urlRules.put(url.getAttribute("path"), urlRule);
        }
        NodeList keys = root.getElementsByTagName("private-key");
        if (keys.getLength() > 0) {
            SecurityUtil.setPrivateKey(keys.item(0).getTextContent().trim());
        }
    }
}
