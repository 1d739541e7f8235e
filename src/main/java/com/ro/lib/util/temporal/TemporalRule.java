package com.ro.lib.util.temporal;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.joda.time.LocalDateTime;

/**
 * A period in which something applies: from start to end, both included, either of them open
 * when null.
 */
@Data
@AllArgsConstructor
public class TemporalRule {

    private LocalDateTime start;
    private LocalDateTime end;

    public boolean isOcurring(LocalDateTime time) {
        // Both bounds are inclusive: a time equal to start or to end counts as occurring.
        return (start == null || !time.isBefore(start)) && (end == null || !time.isAfter(end));
    }

    /**
     * The form that TemporalRuleXmlParser reads: &lt;temporalRule start="..." end="..."/&gt;.
     */
    public String toXML() {
        return "<temporalRule" + attribute("start", start) + attribute("end", end) + "/>";
    }

    private static String attribute(String name, LocalDateTime value) {
        // A null bound is left out, and the parser reads an absent attribute back as null.
        return value == null ? "" : " " + name + "=\"" + value + "\"";
    }
}
