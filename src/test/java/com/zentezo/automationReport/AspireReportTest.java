/*
 * Runs small JBehave stories through the Aspire report format and checks the HTML written to a
 * temporary folder. Each test configures the singleton's manager and static handler fields, runs
 * stories with run or calls the reporter hooks directly, then calls printEveryThing and reads the
 * file with report and assertRow. @Before points the report path at the temporary folder, and
 * @After restores every changed static and singleton setting, so no test sees another's stories,
 * flags or screenshot counters. Drivers are Mockito mocks whose screenshot calls write fresh small
 * PNG files.
 */
package com.zentezo.automationReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jbehave.core.annotations.AfterScenario;
import org.jbehave.core.annotations.BeforeScenario;
import org.jbehave.core.annotations.BeforeStory;
import org.jbehave.core.annotations.Given;
import org.jbehave.core.annotations.When;
import org.jbehave.core.configuration.MostUsefulConfiguration;
import org.jbehave.core.embedder.Embedder;
import org.jbehave.core.embedder.StoryRunner;
import org.jbehave.core.model.Scenario;
import org.jbehave.core.model.Story;
import org.jbehave.core.model.StoryDuration;
import org.jbehave.core.reporters.StoryReporterBuilder;
import org.jbehave.core.steps.InstanceStepsFactory;
import org.jbehave.web.selenium.WebDriverProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.stubbing.Answer;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

import io.appium.java_client.AppiumDriver;

public class AspireReportTest {

	/**
	 * Read at class load, before any test changes it, so setBack can restore it.
	 */
	static final String DEFAULT_REPORT_PATH = ReportDataManager.getReportPath();

	/**
	 * One manager shared by all tests through the singleton, hence the resets in setBack.
	 */
	static final ReportDataManager MANAGER = AspireReport.getInstance().getReportDataManager();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void reportIntoFolder() {
		// Ends with a separator because saved and report append the file name to the path
		// directly.
		ReportDataManager.setReportPath(folder.getRoot() + File.separator);
	}

	@After
	public void setBack() {
		// Without this, the next test's totals would also count this test's stories.
		MANAGER.getStories().clear();
		MANAGER.setGenerateReportPerStory(false);
		MANAGER.setThreading(false);
		MANAGER.setPreScreenshotEnabled(false);
		MANAGER.setPostScreenshotEnabled(false);
		MANAGER.setFailedScreenshotEnabled(false);
		ReportDataManager.setReportPath(DEFAULT_REPORT_PATH);
		ReportDataManager.setRunningMobile(false);
		ReportDataManager.setRunOnAmazon(false);
		System.clearProperty("appium.screenshots.dir");
		// Counters are set back so every test's names start alike, screenshot1.png for the web
		// handler and 0.png for the mobile one, as the assertions expect.
		ReportWebDriverHandler.index = 1;
		ReportWebDriverHandler.webDriverProvider = null;
		ReportWebDriverHandler.mobileDriverProvider = null;
		ReportMobileDriverHandler.index = 0;
		ReportMobileDriverHandler.mobileDriverProvider = null;
	}

	/** Answers a driver's screenshot call with a new small image */
	Answer<File> image = call -> {
		// Each call creates a new file, so every screenshot is a distinct 2 by 2 PNG.
		File file = folder.newFile();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	};

	WebDriverProvider web() {
		// extraInterfaces lets the mock be cast to TakesScreenshot, which WebDriver itself does
		// not extend.
		WebDriver driver = mock(WebDriver.class, withSettings().extraInterfaces(TakesScreenshot.class));
		when(((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE)).thenAnswer(image);
		WebDriverProvider provider = mock(WebDriverProvider.class);
		when(provider.get()).thenReturn(driver);
		return provider;
	}

	IDriverProvider mobile() {
		AppiumDriver driver = mock(AppiumDriver.class);
		when(driver.getScreenshotAs(OutputType.FILE)).thenAnswer(image);
		IDriverProvider provider = mock(IDriverProvider.class);
		when(provider.getCurrentDriver()).thenReturn(driver);
		// Answers false on the first call and true on every later one; the mobile test expects the
		// first step to get only a post screenshot.
		when(provider.isDriverInitialized()).thenReturn(false, true);
		return provider;
	}

	static boolean saved(String name) {
		// Concatenates path and name, relying on the trailing separator set in reportIntoFolder.
		return new File(ReportDataManager.getReportPath() + name).isFile();
	}

	public static class Steps {
		@Given("a passing step")
		public void passing() {
		}

		@When("a step-that_fails")
		public void failing() {
			// The angle brackets check that messages and stack traces are HTML-escaped.
			throw new IllegalStateException("broken <page>");
		}
	}

	public static class TimedSteps extends Steps {
		/**
		 * Filled in order: the scenario start date, then its end date.
		 */
		List<Date> recorded = new ArrayList<Date>();

		StoryThreadTiming timing = new StoryThreadTiming();

		@BeforeStory
		public void storyStarts() {
			AspireReport.getInstance().setCurrentStoryStartDate();
			// Read after the start date is set, from the manager's entry for this thread, so the
			// test can compare the report with the stored dates.
			timing = MANAGER.storyThreadTiming.get(Thread.currentThread().getId());
		}

		@BeforeScenario
		public void scenarioStarts() throws InterruptedException {
			AspireReport.getInstance().setCurrentScenarioStartDate();
			// Each story here has one scenario, so index 0 holds its date.
			recorded.add(timing.getScenarioStartedAt().get(0));
			// Keeps start and end at least 50 ms apart so the two dates in the report row differ.
			Thread.sleep(50);
		}

		@AfterScenario
		public void scenarioEnds() {
			AspireReport.getInstance().setCurrentScenarioEndDate();
			recorded.add(timing.getScenarioEndedAt().get(0));
		}
	}

	/** Runs the stories, given as path and text pairs, through a JBehave embedder */
	static Embedder run(Object steps, int threads, String... pathsAndTexts) {
		// Insertion order keeps the stories in the given order; an odd argument count throws on
		// the missing text.
		Map<String, String> texts = new LinkedHashMap<String, String>();
		for (int i = 0; i < pathsAndTexts.length; i += 2)
			texts.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
		Embedder embedder = new Embedder();
		// Stories load from the map by path, and only the Aspire format reports.
		embedder.useConfiguration(new MostUsefulConfiguration().useStoryLoader(texts::get).useStoryReporterBuilder(
				new StoryReporterBuilder().withFormats(AspireReport.Aspire_Report)));
		embedder.useCandidateSteps(new InstanceStepsFactory(embedder.configuration(), steps).createCandidateSteps());
		// Stories and scenarios tagged @skip are filtered out.
		embedder.useMetaFilters(Arrays.asList("-skip"));
		// Failing stories do not throw out of the run, so the test can go on to read the report.
		embedder.embedderControls().doGenerateViewAfterStories(false).doIgnoreFailureInStories(true).useThreads(threads);
		embedder.runStoriesAsPaths(new ArrayList<String>(texts.keySet()));
		return embedder;
	}

	static String report(String fileName) throws IOException {
		return FileUtils.readFileToString(new File(ReportDataManager.getReportPath() + fileName), StandardCharsets.UTF_8);
	}

	static void assertRow(String html, String... cells) {
		// Matches consecutive cells of one row; the whole page becomes the failure message.
		assertTrue(html, html.contains("<td>" + String.join("</td><td>", cells) + "</td>"));
	}

	@Test
	public void reportShowsEveryStoryScenarioAndStepWithItsStatus() throws Throwable {
		// Four scenarios: passing, failing, pending (no step method matches) and filtered (@skip).
		Embedder embedder = run(new Steps(), 1, "run.story", "Scenario: passing\nGiven a passing step\n\n"
				+ "Scenario: failing\nGiven a passing step\nWhen a step-that_fails\n\n"
				+ "Scenario: pending\nGiven a passing step\nWhen a step nobody wrote\n\n"
				+ "Scenario: filtered\nMeta: @skip\nGiven a passing step\n");
		// the embedder leaves a story out before its run; its story runner hands the story to the reporter as not allowed
		StoryRunner runner = embedder.storyRunner();
		// filtered.story is tagged @skip as a whole, so it is run through the runner directly to
		// reach the reporter at all.
		runner.run(embedder.configuration(), embedder.candidateSteps(), runner.storyOfText(embedder.configuration(),
				"Meta: @skip\n\nScenario: left out\nGiven a passing step\n", "filtered.story"), embedder.metaFilter());
		AspireReport.getInstance().printEveryThing();
		String html = report("AspireReport.html");
		// Columns are passed, failed, skipped: run.story failed and filtered.story skipped give 0,
		// 1, 1, and the pending and filtered scenarios are the two skipped ones.
		assertRow(html, "Stories", "0", "1", "1");
		assertRow(html, "Scenarios", "1", "1", "2");
		assertRow(html, "run.story", "failed");
		assertRow(html, "filtered.story", "skipped");
		assertRow(html, "passing", "passed");
		assertRow(html, "failing", "failed");
		assertRow(html, "pending", "skipped");
		assertRow(html, "filtered", "skipped");
		assertRow(html, "Given a passing step", "passed");
		assertRow(html, "When a step-that_fails", "failed", "broken &lt;page&gt;");
		// The stack trace starts with the escaped exception text and names the failing step
		// method.
		assertTrue(html.contains("<pre>java.lang.IllegalStateException: broken &lt;page&gt;\n\tat " + Steps.class.getName() + ".failing("));
		assertRow(html, "When a step nobody wrote", "skipped");
	}

	@Test
	public void reportPerMetaHoldsOnlyTheStoriesCarryingIt() throws IOException {
		// Turns on the per-meta files in addition to the main report.
		MANAGER.setGenerateReportPerStory(true);
		run(new Steps(), 1, "login.story", "Meta: @feature login\n\nScenario: logs in\nGiven a passing step\n",
				"search.story", "Meta: @feature search\n\nScenario: searches\nGiven a passing step\n");
		AspireReport.getInstance().printEveryThing();
		String login = report("feature_login_AspireReport.html");
		assertTrue(login.contains("login.story") && !login.contains("search.story"));
		// Only login.story is in this group, so the story counts are 1, 0, 0.
		assertRow(login, "Stories", "1", "0", "0");
		assertTrue(report("feature_search_AspireReport.html").contains("search.story"));
		String all = report("AspireReport.html");
		assertTrue(all.contains("login.story") && all.contains("search.story"));
	}

	@Test
	public void threadedRunReportsTheRecordedDates() throws IOException {
		// Threading on, with two embedder threads; the dates come from the per-thread timing.
		MANAGER.setThreading(true);
		TimedSteps steps = new TimedSteps();
		run(steps, 2, "timed.story", "Scenario: timed\nGiven a passing step\n");
		AspireReport.getInstance().printEveryThing();
		String html = report("AspireReport.html");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// The start cell must equal the stored story start date formatted to the millisecond.
		assertRow(html, "timed.story", "passed", format.format(steps.timing.getStoryStartedAt()));
		assertRow(html, "timed", "passed", format.format(steps.recorded.get(0)), format.format(steps.recorded.get(1)));
	}

	@Test
	public void storyCancelledOnTimeoutIsFailedWithItsSeconds() throws IOException {
		AspireReport report = AspireReport.getInstance();
		// Drives the reporter hooks by hand, with no embedder, to cancel a story mid-scenario.
		Story story = new Story("slow.story", null, null, Arrays.asList(new Scenario("slow", Arrays.asList("Given a passing step"))));
		report.beforeStory(story, false);
		report.beforeScenario("slow");
		report.storyCancelled(story, new StoryDuration(1).setDurationInSecs(3));
		report.afterScenario();
		report.afterStory(false);
		report.printEveryThing();
		String html = report("AspireReport.html");
		assertRow(html, "slow.story", "failed");
		// The Timeout (s) cell closes the story row and must read the 3 seconds set on the
		// duration.
		assertTrue(html.contains("<td>3</td></tr>"));
	}

	@Test
	public void webScreenshotsAreSavedAndLinkedForEachStep() throws IOException {
		new ReportWebDriverHandler(web());
		MANAGER.setPreScreenshotEnabled(true);
		MANAGER.setPostScreenshotEnabled(true);
		MANAGER.setFailedScreenshotEnabled(true);
		run(new Steps(), 1, "web.story", "Scenario: web\nGiven a passing step\nWhen a step-that_fails\n");
		AspireReport.getInstance().printEveryThing();
		String html = report("AspireReport.html");
		// The passing step gets pre and post shots 1 and 2; the failing step gets pre 3 and failed
		// 4, and no post.
		assertRow(html, "Given a passing step", "passed", "", "<pre></pre>",
				"<a href=\"screenshots/screenshot1.png\">pre</a> <a href=\"screenshots/screenshot2.png\">post</a> ");
		assertTrue(html.contains("<a href=\"screenshots/screenshot3.png\">pre</a> <a href=\"screenshots/screenshot4.png\">failed</a> </td>"));
		for (int i = 1; i <= 4; i++)
			assertTrue(saved("screenshots/screenshot" + i + ".png"));
	}

	@Test
	public void stepsInParallelThreadsSaveScreenshotsUnderTheirOwnNames() throws InterruptedException {
		new ReportWebDriverHandler(web());
		Set<String> names = ConcurrentHashMap.newKeySet();
		ExecutorService threads = Executors.newFixedThreadPool(4);
		// 40 saves on 4 threads; 40 distinct names mean no two saves got the same name.
		for (int i = 0; i < 40; i++)
			threads.execute(() -> names.add(ReportWebDriverHandler.saveScreenshot("step")));
		threads.shutdown();
		threads.awaitTermination(1, TimeUnit.MINUTES);
		assertEquals(40, names.size());
	}

	@Test
	public void mobileScreenshotsWaitForTheDriver() throws IOException {
		ReportDataManager.setRunningMobile(true);
		new ReportWebDriverHandler(mobile());
		MANAGER.setPreScreenshotEnabled(true);
		MANAGER.setPostScreenshotEnabled(true);
		run(new Steps(), 1, "mobile.story", "Scenario: mobile\nGiven a passing step\n");
		AspireReport.getInstance().printEveryThing();
		assertRow(report("AspireReport.html"), "Given a passing step", "passed", "", "<pre></pre>",
				"<a href=\"screenshots/screenshot1.png\">post</a> ");
		assertTrue(saved("screenshots/screenshot1.png"));
	}

	@Test
	public void deviceFarmPrintsStepsAndSavesNamedScreenshotsOnly() throws IOException {
		// In this mode steps are printed to standard output and screenshots go to
		// appium.screenshots.dir, named after the step text with spaces and punctuation removed.
		ReportDataManager.setRunOnAmazon(true);
		System.setProperty("appium.screenshots.dir", ReportDataManager.getReportPath());
		new ReportWebDriverHandler(mobile());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output; the finally block restores it even if the run throws.
		System.setOut(new PrintStream(printed, true));
		try {
			run(new Steps(), 1, "farm.story", "Scenario: farm\nGiven a passing step\nWhen a step-that_fails\n");
			AspireReport.getInstance().printEveryThing();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("#######beforeStep#######:Givenapassingstep"));
		assertTrue(printed.toString().contains("#######afterStep#######:Whenastepthatfails"));
		assertTrue(saved("Givenapassingstep_2.png") && saved("Givenapassingstep_3.png"));
		assertTrue(saved("Whenastepthatfails_4.png") && saved("Whenastepthatfails_5.png"));
		// No stories are kept and no HTML report is written in this mode.
		assertTrue(MANAGER.getStories().isEmpty() && !saved("AspireReport.html"));
	}

	@Test
	public void mobileHandlerSavesNumberedScreenshotsInTheWorkingFolder() {
		// This handler writes into the working directory, so the files are deleted in finally.
		new ReportMobileDriverHandler(mobile());
		try {
			assertEquals("0.png", ReportMobileDriverHandler.saveScreenshot());
			assertEquals("1.png", ReportMobileDriverHandler.saveScreenshot());
			assertTrue(new File("0.png").isFile() && new File("1.png").isFile());
		} finally {
			new File("0.png").delete();
			new File("1.png").delete();
		}
	}
}
