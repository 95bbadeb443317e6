package com.zentezo.automationReport;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AspireReportTest {

	static final String DEFAULT_REPORT_PATH = ReportDataManager.getReportPath();

	static final ReportDataManager MANAGER = AspireReport.getInstance().getReportDataManager();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void reportIntoFolder() {
		ReportDataManager.setReportPath(folder.getRoot() + File.separator);
	}

	@After
	public void setBack() {
		MANAGER.getStories().clear();
		MANAGER.setGenerateReportPerStory(false);
		MANAGER.setThreading(false);
		ReportDataManager.setReportPath(DEFAULT_REPORT_PATH);
	}

	public static class Steps {
		@Given("a passing step")
		public void passing() {
		}

		@When("a step fails")
		public void failing() {
			throw new IllegalStateException("broken <page>");
		}
	}

	public static class TimedSteps extends Steps {
		List<Date> recorded = new ArrayList<Date>();

		StoryThreadTiming timing = new StoryThreadTiming();

		@BeforeStory
		public void storyStarts() {
			AspireReport.getInstance().setCurrentStoryStartDate();
			timing = MANAGER.storyThreadTiming.get(Thread.currentThread().getId());
		}

		@BeforeScenario
		public void scenarioStarts() throws InterruptedException {
			AspireReport.getInstance().setCurrentScenarioStartDate();
			recorded.add(timing.getScenarioStartedAt().get(0));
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
		Map<String, String> texts = new LinkedHashMap<String, String>();
		for (int i = 0; i < pathsAndTexts.length; i += 2)
			texts.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
		Embedder embedder = new Embedder();
		embedder.useConfiguration(new MostUsefulConfiguration().useStoryLoader(texts::get).useStoryReporterBuilder(
				new StoryReporterBuilder().withFormats(AspireReport.Aspire_Report)));
		embedder.useCandidateSteps(new InstanceStepsFactory(embedder.configuration(), steps).createCandidateSteps());
		embedder.useMetaFilters(Arrays.asList("-skip"));
		embedder.embedderControls().doGenerateViewAfterStories(false).doIgnoreFailureInStories(true).useThreads(threads);
		embedder.runStoriesAsPaths(new ArrayList<String>(texts.keySet()));
		return embedder;
	}

	static String report(String fileName) throws IOException {
		return FileUtils.readFileToString(new File(ReportDataManager.getReportPath() + fileName), StandardCharsets.UTF_8);
	}

	static void assertRow(String html, String... cells) {
		assertTrue(html, html.contains("<td>" + String.join("</td><td>", cells) + "</td>"));
	}

	@Test
	public void reportShowsEveryStoryScenarioAndStepWithItsStatus() throws Throwable {
		Embedder embedder = run(new Steps(), 1, "run.story", "Scenario: passing\nGiven a passing step\n\n"
				+ "Scenario: failing\nGiven a passing step\nWhen a step fails\n\n"
				+ "Scenario: pending\nGiven a passing step\nWhen a step nobody wrote\n\n"
				+ "Scenario: filtered\nMeta: @skip\nGiven a passing step\n");
		// the embedder leaves a story out before its run; its story runner hands the story to the reporter as not allowed
		StoryRunner runner = embedder.storyRunner();
		runner.run(embedder.configuration(), embedder.candidateSteps(), runner.storyOfText(embedder.configuration(),
				"Meta: @skip\n\nScenario: left out\nGiven a passing step\n", "filtered.story"), embedder.metaFilter());
		AspireReport.getInstance().printEveryThing();
		String html = report("AspireReport.html");
		assertRow(html, "Stories", "0", "1", "1");
		assertRow(html, "Scenarios", "1", "1", "2");
		assertRow(html, "run.story", "failed");
		assertRow(html, "filtered.story", "skipped");
		assertRow(html, "passing", "passed");
		assertRow(html, "failing", "failed");
		assertRow(html, "pending", "skipped");
		assertRow(html, "filtered", "skipped");
		assertRow(html, "Given a passing step", "passed");
		assertRow(html, "When a step fails", "failed", "broken &lt;page&gt;");
		assertTrue(html.contains("<pre>java.lang.IllegalStateException: broken &lt;page&gt;\n\tat " + Steps.class.getName() + ".failing("));
		assertRow(html, "When a step nobody wrote", "skipped");
	}

	@Test
	public void reportPerMetaHoldsOnlyTheStoriesCarryingIt() throws IOException {
		MANAGER.setGenerateReportPerStory(true);
		run(new Steps(), 1, "login.story", "Meta: @feature login\n\nScenario: logs in\nGiven a passing step\n",
				"search.story", "Meta: @feature search\n\nScenario: searches\nGiven a passing step\n");
		AspireReport.getInstance().printEveryThing();
		String login = report("feature_login_AspireReport.html");
		assertTrue(login.contains("login.story") && !login.contains("search.story"));
		assertRow(login, "Stories", "1", "0", "0");
		assertTrue(report("feature_search_AspireReport.html").contains("search.story"));
		String all = report("AspireReport.html");
		assertTrue(all.contains("login.story") && all.contains("search.story"));
	}

	@Test
	public void threadedRunReportsTheRecordedDates() throws IOException {
		MANAGER.setThreading(true);
		TimedSteps steps = new TimedSteps();
		run(steps, 2, "timed.story", "Scenario: timed\nGiven a passing step\n");
		AspireReport.getInstance().printEveryThing();
		String html = report("AspireReport.html");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		assertRow(html, "timed.story", "passed", format.format(steps.timing.getStoryStartedAt()));
		assertRow(html, "timed", "passed", format.format(steps.recorded.get(0)), format.format(steps.recorded.get(1)));
	}

	@Test
	public void storyCancelledOnTimeoutIsFailedWithItsSeconds() throws IOException {
		AspireReport report = AspireReport.getInstance();
		Story story = new Story("slow.story", null, null, Arrays.asList(new Scenario("slow", Arrays.asList("Given a passing step"))));
		report.beforeStory(story, false);
		report.beforeScenario("slow");
		report.storyCancelled(story, new StoryDuration(1).setDurationInSecs(3));
		report.afterScenario();
		report.afterStory(false);
		report.printEveryThing();
		String html = report("AspireReport.html");
		assertRow(html, "slow.story", "failed");
		assertTrue(html.contains("<td>3</td></tr>"));
	}
}
