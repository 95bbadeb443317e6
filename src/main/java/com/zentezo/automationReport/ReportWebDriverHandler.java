/*
 * Captures a screenshot from either a mobile or a web driver and returns its report-relative file
 * name. The driver providers are static fields set by the constructors, so the constructor for the
 * driver in use must run before saveScreenshot. The branch is chosen from ReportDataManager flags,
 * and all branches share one counter that is advanced under a class lock.
 */
package com.zentezo.automationReport;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.jbehave.web.selenium.WebDriverProvider;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;

/**
 * Handle taking screenshots
 */
public class ReportWebDriverHandler {

    /**
     * Starts at 1, so the first report file is screenshots/screenshot1.png. The isRunOnAmazon
     * branch increments before naming, so its first file ends in _2.png.
     */
    static Integer index = 1;
    static WebDriverProvider webDriverProvider;
    static IDriverProvider mobileDriverProvider;

    /**
     * Sets a static field, so the newest handler's provider replaces the provider for every
     * caller.
     */
    public ReportWebDriverHandler(WebDriverProvider driverProvider){
       webDriverProvider =  driverProvider;
    }
    public static WebDriverProvider getWebDriverProvider(){
        return webDriverProvider;
    }
    public ReportWebDriverHandler(IDriverProvider driverProvider){
         mobileDriverProvider =  driverProvider;
     }
    /**
     * Saves screenshot into a file and prepare the file name for the report
     *
     * @return screenshot file name
     */
    public static String saveScreenshot(String name) {
        String fileName="";
        try{
            synchronized (ReportWebDriverHandler.class) {
                // This branch only renames the capture and returns an empty string, because
                // fileName is never set here.
                if (ReportDataManager.isRunOnAmazon()) {
                    // Uses the appium.screenshots.dir property, falling back to java.io.tmpdir.
                    final String screenshotDirectory = System.getProperty(
                            "appium.screenshots.dir",
                            System.getProperty("java.io.tmpdir", ""));
                    File screenshot = mobileDriverProvider.getCurrentDriver().getScreenshotAs(OutputType.FILE);
                    index++;
                    // For example, with the name "Loginpage" and index 3, the file becomes
                    // "Loginpage_3.png".
                    screenshot.renameTo(new File(screenshotDirectory,
                            String.format("%s_%d.png", name, index)));
                } else {
                    if (ReportDataManager.isRunningMobile()) {
                        // If the mobile driver is not initialized, no capture is made and an empty
                        // name is returned.
                        if (mobileDriverProvider.isDriverInitialized()) {
                            File scrFile = mobileDriverProvider.getCurrentDriver().getScreenshotAs(OutputType.FILE);
                            fileName = "screenshots" + File.separator + "screenshot" + index + ".png";
                            // No separator is inserted, so getReportPath() must end with one for
                            // the file to land inside the report folder.
                            FileUtils.copyFile(scrFile, new File(ReportDataManager.getReportPath() + fileName));
                            index++;
                        }
                    } else {
                        File scrFile = ((TakesScreenshot) webDriverProvider.get()).getScreenshotAs(OutputType.FILE);
                        fileName = "screenshots" + File.separator + "screenshot" + index + ".png";
                        FileUtils.copyFile(scrFile, new File(ReportDataManager.getReportPath() + fileName));
                        index++;
                    }
                }
            }
        }catch (Exception e){

            // Failures are printed instead of thrown, so callers never get an exception from this
            // method.
            e.printStackTrace();
        }

        return fileName;
    }
}
