/*
 * Base class whose static saveScreenshot always returns an empty string.
 */
package com.zentezo.automationReport;

public class DriverHandler {
    static String saveScreenshot() {
        return "";
    }
}
