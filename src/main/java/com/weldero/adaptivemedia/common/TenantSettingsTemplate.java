/*
 * Loads the default tenant settings from SettingsTemplate.xml under
 * DELIVERY_SERVICE_HOME/data/config into a list of Setting objects, one per Setting element, each
 * read from its Id, Description, Custom and Value children. In values containing a placeholder for
 * the user name, password or server id, that placeholder is removed. The singleton loads on the
 * first call to getSettingsTemplate and afterwards returns the same list.
 */
package com.weldero.adaptivemedia.common;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TenantSettingsTemplate {

    private static final Log log = LogFactory.getLog(TenantSettingsTemplate.class);
    /**
     * This list is shared with every caller; getSettingsTemplate hands it out directly, not a
     * copy.
     */
    private List<Setting> settingsTemplate = new ArrayList<>();

    public static TenantSettingsTemplate getInstance() {
        return InstanceBuilder.INSTANCE;
    }

    private static class InstanceBuilder {
        static TenantSettingsTemplate INSTANCE = new TenantSettingsTemplate();
    }

    /**
     * Loads lazily, one caller at a time; if the file is missing or fails to parse, the list stays
     * empty and every call retries the load.
     */
    public synchronized List<Setting> getSettingsTemplate() {
        if (settingsTemplate.size() == 0) {
            initialize();
        }
        return this.settingsTemplate;
    }

    /**
     * Appends without clearing, so calling this again after a successful load adds every setting a
     * second time; a Setting element missing any of the four children makes item(0) return null
     * and throws an uncaught NullPointerException, leaving the settings read so far in the list.
     */
    public void initialize() {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new File(DeliveryServiceSettings.DELIVERY_SERVICE_HOME + "/data/config", "SettingsTemplate.xml"));

            // normalize text representation
            doc.getDocumentElement().normalize();
            NodeList settingsNodes = doc.getElementsByTagName("Setting");
            // iterate settings nodes
            for (int i = 0; i < settingsNodes.getLength(); i++) {
                Setting setting = new Setting();
                Node settingNode = settingsNodes.item(i);
                // getElementsByTagName searches all descendants, so the first matching element at
                // any depth supplies the value.
                Node idNode = ((Element) settingNode).getElementsByTagName("Id").item(0);
                setting.setKey(idNode.getTextContent());
                Node descNode = ((Element) settingNode).getElementsByTagName("Description").item(0);
                setting.setDescription(descNode.getTextContent());
                Node customNode = ((Element) settingNode).getElementsByTagName("Custom").item(0);
                String customStr = customNode.getTextContent();
                setting.setIsCustom(customStr);
                Node valueNode = ((Element) settingNode).getElementsByTagName("Value").item(0);
                String valueStr = valueNode.getTextContent();
                // The pattern only gates the substitution: among the three placeholder names, just
                // the first found in the order shown is replaced, so a value such as
                // "${OTMM_USER_NAME}" becomes empty, while a value holding both the user name and
                // password placeholders loses only the user name one.
                Pattern pattern = Pattern.compile("\\{(.+?)\\}");
                Matcher matcher = pattern.matcher(valueStr);
                if (matcher.find()) {
                    if (valueStr.contains("OTMM_USER_NAME")) {
                        valueStr = valueStr.replaceAll("\\$\\{OTMM_USER_NAME\\}", Matcher.quoteReplacement(""));
                    } else if (valueStr.contains("OTMM_USER_PASSWORD")) {
                        valueStr = valueStr.replaceAll("\\$\\{OTMM_USER_PASSWORD\\}", Matcher.quoteReplacement(""));
                    } else if (valueStr.contains("DELIVERY_SERVER_ID")) {
                        valueStr = valueStr.replaceAll("\\$\\{DELIVERY_SERVER_ID\\}", Matcher.quoteReplacement(""));
                    }
                }
                setting.setValue(valueStr);
                this.settingsTemplate.add(setting);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The stack trace is rendered into a string so that it is logged as a single entry.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            log.error(sw.toString());
        }
    }
}
