package com.zentezo.automationReport;

import io.appium.java_client.AppiumDriver;

/**
 * Provider to check if the run need take screenshot for mobile driver
 */
public interface IDriverProvider {
    
    /**
     * Checked before mobile screenshots, so none is taken without a driver.
     */
    boolean isDriverInitialized();
    AppiumDriver getCurrentDriver();
}
