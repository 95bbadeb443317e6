/*
 * Collects the report model per thread and renders it as HTML. Each thread's stories sit in a list
 * keyed by thread id; the current story is the one flagged as running or else the last added, and
 * the current scenario is found the same way inside it, so a story must be added for the thread
 * before any scenario lookup. writeReport counts stories and scenarios per status, then prints a
 * table per story and per scenario with its steps, while writeReportPerStoryMeta groups stories by
 * meta property and writes one file per group. Path and platform flags are static and so shared by
 * every instance.
 */
package com.zentezo.automationReport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jbehave.core.model.Meta;
import org.jbehave.core.model.Story;

/**
 * Keeps the stories of the run, per thread, with the report settings, and writes the HTML report
 */
public class ReportDataManager {
	/**
	 * Keyed by Thread.getId; the map is concurrent so several threads can add their lists, but
	 * each list is a plain ArrayList.
	 */
	private Map<Long, ArrayList<CustomStory>> stories;

	/**
	 * Package-private; tests read the current thread's entry to compare the stored dates with the
	 * report.
	 */
	Map<Long, StoryThreadTiming> storyThreadTiming;

	/**
	 * A TreeMap, so the per-meta files are written in sorted key order.
	 */
	Map<String, ArrayList<CustomStory>> storiesPerMeta;

	private boolean threading;

	private boolean preScreenshotEnabled;

	private boolean postScreenshotEnabled;

	private boolean failedScreenshotEnabled;

	private boolean generateReportPerStory;

	private String reportFileName;

	/**
	 * Static like runningMobile and reportPath: one value for the whole JVM, which is why the
	 * tests reset these after each run.
	 */
	private static boolean runOnAmazon;

	private static boolean runningMobile;

	/**
	 * Must end with a separator for callers that append a file name to it; writeReport itself
	 * joins path and name with new File(parent, name).
	 */
	private static String reportPath = "target/aspire-report/";

	public ReportDataManager() {
		this.stories = new ConcurrentHashMap<Long, ArrayList<CustomStory>>();
		this.storyThreadTiming = new ConcurrentHashMap<Long, StoryThreadTiming>();
		this.storiesPerMeta = new TreeMap<String, ArrayList<CustomStory>>();
		this.reportFileName = "AspireReport.html";
	}

	public Map<Long, ArrayList<CustomStory>> getStories() {
		return stories;
	}

	public CustomStory getCurrentStory() {
		// Throws NullPointerException if this thread has no list yet, and
		// IndexOutOfBoundsException if the list is empty because the fallback reads index size -
		// 1.
		ArrayList<CustomStory> threadStories = this.stories.get(Thread.currentThread().getId());
		for (CustomStory story : threadStories) {
			if (story.isCurrentlyRunning())
				return story;
		}
		// With no story flagged as running, the last one added counts as current, e.g. after the
		// flags were cleared.
		return threadStories.get(threadStories.size() - 1);
	}

	public CustomScenario getCurrentScenario() {
		ArrayList<CustomScenario> scenarios = getCurrentStory().getScenarios();
		for (CustomScenario scenario : scenarios) {
			if (scenario.isCurrentlyRunning())
				return scenario;
		}
		// Same fallback as for stories: with no running scenario, the last added one is current.
		return scenarios.get(scenarios.size() - 1);
	}

	/**
	 * Unlike the scenario variant, this one accepts a thread with no stories, so it can run before
	 * the thread's first story is added.
	 */
	public void updateAllCurrentStoriesNotRunning() {
		ArrayList<CustomStory> threadStories = this.stories.get(Thread.currentThread().getId());
		if (threadStories != null) {
			for (CustomStory story : threadStories)
				story.setCurrentlyRunning(false);
		}
	}

	/**
	 * Clears only the current story's scenarios, so later lookups fall back to the last scenario
	 * until another is flagged.
	 */
	public void updateAllCurrentScenriosNotRunning() {
		for (CustomScenario scenario : getCurrentStory().getScenarios())
			scenario.setCurrentlyRunning(false);
	}

	public void deleteIfStoryAlreadyExist(Story story) {
		// Compares by path across every thread's list, not just the current one, so no earlier
		// entry of that path remains anywhere.
		for (ArrayList<CustomStory> threadStories : this.stories.values())
			threadStories.removeIf(existing -> existing.getStory().getPath().equals(story.getPath()));
	}

	/**
	 * Returns the stored scenario with an equal title, or a new unstored one with only the title
	 * set; a new one reaches the story only through updateCurrentScenarioByTitle.
	 */
	public CustomScenario getScenarioByTitle(String title) {
		for (CustomScenario scenario : getCurrentStory().getScenarios()) {
			if (scenario.getTitle().equals(title))
				return scenario;
		}
		CustomScenario scenario = new CustomScenario();
		scenario.setTitle(title);
		return scenario;
	}

	/**
	 * Replaces the first scenario with the same title in place, keeping its position, or appends
	 * when none matches; a stored scenario with a null title makes equals throw.
	 */
	public void updateCurrentScenarioByTitle(CustomScenario scenario) {
		ArrayList<CustomScenario> scenarios = getCurrentStory().getScenarios();
		for (int i = 0; i < scenarios.size(); i++) {
			if (scenarios.get(i).getTitle().equals(scenario.getTitle())) {
				scenarios.set(i, scenario);
				return;
			}
		}
		scenarios.add(scenario);
	}

	public void writeReportPerStoryMeta(ArrayList<CustomStory> allStories) {
		for (CustomStory story : allStories) {
			// Each meta property becomes a key name_value, e.g. Meta: @feature login gives
			// feature_login, and writeReport then writes feature_login_AspireReport.html; a story
			// with several properties lands in several groups.
			Meta meta = story.getStory().getMeta();
			for (String name : meta.getPropertyNames())
				this.storiesPerMeta.computeIfAbsent(name + "_" + meta.getProperty(name), key -> new ArrayList<CustomStory>()).add(story);
		}
		for (Map.Entry<String, ArrayList<CustomStory>> entry : this.storiesPerMeta.entrySet())
			writeReport(entry.getValue(), true, entry.getKey());
	}

	public void writeReport(ArrayList<CustomStory> reportStories, boolean perMeta, String meta) {
		// The whole page is built in memory and written in one call at the end.
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Aspire Report</title></head><body>\n");
		html.append("<h1>Aspire Report</h1>\n<table border=\"1\">\n<tr><th></th><th>passed</th><th>failed</th><th>skipped</th></tr>\n");
		ExpectedResult[] statuses = { ExpectedResult.passed, ExpectedResult.failed, ExpectedResult.skipped };
		String[] storyTotals = { "Stories", "", "", "" };
		String[] scenarioTotals = { "Scenarios", "", "", "" };
		// Counts stories and their scenarios for each of the three statuses; other statuses and
		// null land in no column, e.g. one failed and one skipped story give the row Stories, 0,
		// 1, 1.
		for (int i = 0; i < statuses.length; i++) {
			int storyCount = 0;
			int scenarioCount = 0;
			for (CustomStory story : reportStories) {
				if (statuses[i].equals(story.getStatus()))
					storyCount++;
				for (CustomScenario scenario : story.getScenarios()) {
					if (statuses[i].equals(scenario.getStatus()))
						scenarioCount++;
				}
			}
			// Index 0 holds the row label, so the count for status i goes to i + 1.
			storyTotals[i + 1] = String.valueOf(storyCount);
			scenarioTotals[i + 1] = String.valueOf(scenarioCount);
		}
		html.append(row(storyTotals)).append(row(scenarioTotals)).append("</table>\n");
		for (CustomStory story : reportStories) {
			html.append("<h2>" + text(story.getStory().getName()) + "</h2>\n<table border=\"1\">\n");
			html.append("<tr><th>Path</th><th>Status</th><th>Start</th><th>End</th><th>Timeout (s)</th></tr>\n");
			html.append(row(text(story.getStory().getPath()), text(story.getStatus()), text(story.getStartDate()), text(story.getEndDate()),
					text(story.getTimeOutSec())));
			html.append("</table>\n");
			for (CustomScenario scenario : story.getScenarios()) {
				html.append("<table border=\"1\">\n<tr><th>Scenario</th><th>Status</th><th>Start</th><th>End</th></tr>\n");
				html.append(row(text(scenario.getTitle()), text(scenario.getStatus()), text(scenario.getStartDate()), text(scenario.getEndDate())));
				html.append("<tr><th>Step</th><th>Status</th><th>Message</th><th>Stack trace</th><th>Screenshots</th></tr>\n");
				for (CustomStep step : scenario.getAllSteps()) {
					// Every value passes through text for escaping except the pre wrapper and the
					// link markup, which must stay raw HTML.
					html.append(row(text(step.getStep()), text(step.getStatus()), text(step.getExceptionMessage()),
							"<pre>" + text(step.getStackTrace()) + "</pre>", link("pre", step.getPreScreenshot())
									+ link("post", step.getPostScreenshot()) + link("failed", step.getFailedScreenshot())));
				}
				html.append("</table>\n");
			}
		}
		html.append("</body></html>\n");
		// Per-meta reports carry the group key as prefix, so they do not overwrite the main report
		// file.
		String fileName = perMeta ? meta + "_" + getReportFileName() : getReportFileName();
		try {
			FileUtils.writeStringToFile(new File(getReportPath(), fileName), html.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cells are inserted as given, so callers must escape text first.
	 */
	private String row(String... cells) {
		return "<tr><td>" + String.join("</td><td>", cells) + "</td></tr>\n";
	}

	private String link(String label, String screenshot) {
		// Null or empty gives no link; otherwise the anchor ends with a space that separates
		// several links within one cell.
		return screenshot == null || screenshot.isEmpty() ? "" : "<a href=\"" + text(screenshot) + "\">" + label + "</a> ";
	}

	private String text(Object value) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; dates show to the
		// millisecond.
		if (value instanceof Date)
			value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value);
		// Null becomes an empty cell; anything else is escaped with HTML 4 entities, e.g. <page>
		// becomes &lt;page&gt;.
		return value == null ? "" : StringEscapeUtils.escapeHtml4(value.toString());
	}

	public boolean isThreading() {
		return threading;
	}

	public void setThreading(boolean threading) {
		this.threading = threading;
	}

	public boolean isPreScreenshotEnabled() {
		return preScreenshotEnabled;
	}

	public void setPreScreenshotEnabled(boolean preScreenshotEnabled) {
		this.preScreenshotEnabled = preScreenshotEnabled;
	}

	public boolean isPostScreenshotEnabled() {
		return postScreenshotEnabled;
	}

	public void setPostScreenshotEnabled(boolean postScreenshotEnabled) {
		this.postScreenshotEnabled = postScreenshotEnabled;
	}

	public boolean isFailedScreenshotEnabled() {
		return failedScreenshotEnabled;
	}

	public void setFailedScreenshotEnabled(boolean failedScreenshotEnabled) {
		this.failedScreenshotEnabled = failedScreenshotEnabled;
	}

	public boolean isGenerateReportPerStory() {
		return generateReportPerStory;
	}

	public void setGenerateReportPerStory(boolean generateReportPerStory) {
		this.generateReportPerStory = generateReportPerStory;
	}

	public String getReportFileName() {
		return reportFileName;
	}

	public void setReportFileName(String reportFileName) {
		this.reportFileName = reportFileName;
	}

	public static boolean isRunOnAmazon() {
		return runOnAmazon;
	}

	public static void setRunOnAmazon(boolean runOnAmazon) {
		ReportDataManager.runOnAmazon = runOnAmazon;
	}

	public static boolean isRunningMobile() {
		return runningMobile;
	}

	public static void setRunningMobile(boolean runningMobile) {
		ReportDataManager.runningMobile = runningMobile;
	}

	public static String getReportPath() {
		return reportPath;
	}

	public static void setReportPath(String reportPath) {
		ReportDataManager.reportPath = reportPath;
	}

}
