package com.zentezo.automationReport;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;

/**
 * Handle screenshots for mobile driver
 */
public class ReportMobileDriverHandler extends DriverHandler {
    /**
     * Shared across the JVM: files are named 0.png, 1.png, and so on in the working directory.
     */
    static Integer index = 0;
    static IDriverProvider mobileDriverProvider;

    public ReportMobileDriverHandler() {
    }

    /**
     * Sets the static provider that every later saveScreenshot call uses.
     */
    public ReportMobileDriverHandler(IDriverProvider driverprovider) {
        mobileDriverProvider = driverprovider;
    }

    /**
     * Saves screenshot into a file and prepare the file name for the report
     *
     * @return screenshot file name
     */
    public static String saveScreenshot() {
        String fileName = "";
        try {
            // Holding the lock around copy and increment keeps two threads from writing the same
            // index.
            synchronized (ReportMobileDriverHandler.class) {
                File scrFile = mobileDriverProvider.getCurrentDriver().getScreenshotAs(OutputType.FILE);
                FileUtils.copyFile(scrFile, new File(index + ".png"));
                fileName = index + ".png";
                index++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileName;
    }
}
