/*
 * Runs one example story against a headless Chrome driver and writes the Aspire report with pre,
 * post and failure screenshots. The constructor registers the driver provider with the screenshot
 * handler and turns on the screenshot settings before any story runs. The steps factory hands the
 * same provider to the per-stories driver steps and to the two step methods here, and after all
 * stories the report is printed.
 */
package com.zentezo.automationReport.example;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.jbehave.core.annotations.AfterStories;
import org.jbehave.core.annotations.Given;
import org.jbehave.core.annotations.Then;
import org.jbehave.core.configuration.Configuration;
import org.jbehave.core.configuration.MostUsefulConfiguration;
import org.jbehave.core.junit.JUnitStories;
import org.jbehave.core.reporters.Format;
import org.jbehave.core.reporters.StoryReporterBuilder;
import org.jbehave.core.steps.InjectableStepsFactory;
import org.jbehave.core.steps.InstanceStepsFactory;
import org.jbehave.web.selenium.DelegatingWebDriverProvider;
import org.jbehave.web.selenium.PerStoriesWebDriverSteps;
import org.jbehave.web.selenium.WebDriverProvider;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import com.zentezo.automationReport.AspireReport;
import com.zentezo.automationReport.ReportDataManager;
import com.zentezo.automationReport.ReportWebDriverHandler;

/**
 * Runs example.story in headless Chromium and writes target/aspire-report/AspireReport.html with step screenshots
 */
public class ExampleStories extends JUnitStories {

    private final WebDriverProvider driverProvider = new DelegatingWebDriverProvider() {
        {
            // started before the stories, on the thread that then starts the story threads
            delegate = new InheritableThreadLocal<WebDriver>();
        }

        public void initialize() {
            // Headless so Chrome runs without a display.
            delegate.set(new ChromeDriver(new ChromeOptions().addArguments("--headless", "--no-sandbox")));
        }
    };

    public ExampleStories() {
        // Failing stories do not fail the JUnit run, so the report is still written afterwards.
        configuredEmbedder().embedderControls().doIgnoreFailureInStories(true);
        new ReportWebDriverHandler(driverProvider);
        ReportDataManager settings = AspireReport.getInstance().getReportDataManager();
        settings.setPreScreenshotEnabled(true);
        settings.setPostScreenshotEnabled(true);
        settings.setFailedScreenshotEnabled(true);
    }

    @Override
    public Configuration configuration() {
        return new MostUsefulConfiguration()
                .useStoryReporterBuilder(new StoryReporterBuilder().withFormats(Format.CONSOLE, AspireReport.Aspire_Report));
    }

    @Override
    public InjectableStepsFactory stepsFactory() {
        // The same provider instance serves the driver steps and the step methods below, so both
        // act on one driver.
        return new InstanceStepsFactory(configuration(), new PerStoriesWebDriverSteps(driverProvider), this);
    }

    @Override
    protected List<String> storyPaths() {
        return Arrays.asList("com/zentezo/automationReport/example/example.story");
    }

    @Given("the page $html")
    public void openPage(String html) {
        // A data: URL loads the given markup directly, with no server.
        driverProvider.get().get("data:text/html," + html);
    }

    @Then("the heading is $heading")
    public void checkHeading(String heading) {
        assertEquals(heading, driverProvider.get().findElement(By.tagName("h1")).getText());
    }

    @AfterStories
    public void writeReport() {
        // Runs once after all stories, when every result has been recorded.
        AspireReport.getInstance().printEveryThing();
    }
}
