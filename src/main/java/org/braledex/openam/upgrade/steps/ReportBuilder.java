/*
 * Accumulates report text in a StringBuilder through chainable methods. Depending on the method,
 * each piece is followed by the ": " separator or by the delimiter given to the constructor.
 */
package org.braledex.openam.upgrade.steps;

import org.apache.commons.lang3.StringUtils;

public class ReportBuilder {

    private static final String SEPARATOR = ": ";

    private final StringBuilder sb = new StringBuilder();
    private final String delimiter;

    public ReportBuilder(String delimiter) {
        this.delimiter = delimiter;
    }

    public ReportBuilder append(Object obj) {
        sb.append(obj);
        return this;
    }

    public ReportBuilder appendWithSeparator(String str) {
        sb.append(str).append(SEPARATOR);
        return this;
    }

    public ReportBuilder appendDelimited(Object obj) {
        sb.append(obj).append(delimiter);
        return this;
    }

    public ReportBuilder appendBundleValue(String key) {
        // Looks the key up in the shared upgrade bundle and ends the text with the delimiter.
        appendDelimited(AbstractUpgradeStep.BUNDLE.getString(key));
        return this;
    }

    public ReportBuilder appendRightPad(String str, int size) {
        // For example, appendRightPad("Realm", 8) appends "Realm   : ".
        appendWithSeparator(StringUtils.rightPad(str, size));
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
