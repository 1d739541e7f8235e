package com.ro.lib.util.temporal;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads the XML that TemporalRule.toXML() writes.
 */
public class TemporalRuleXmlParser {

    public static final TemporalRuleXmlParser instance = new TemporalRuleXmlParser();

    /**
     * @return the rule, or null for a null or blank XML
     * @throws IllegalArgumentException when the XML cannot be read
     */
    public TemporalRule parseTemporalRulesXml(String xml) {
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        try {
            // Any parse or date failure ends in the IllegalArgumentException below, which carries
            // the input XML.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return new TemporalRule(time(root, "start"), time(root, "end"));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid temporal rule: " + xml, ex);
        }
    }

    private static LocalDateTime time(Element element, String name) {
        String value = element.getAttribute(name);
        // getAttribute gives an empty string for an absent attribute, which maps back to an open
        // bound.
        return value.isEmpty() ? null : LocalDateTime.parse(value);
    }
}
