/*
 * Builds an in-memory report by turning JBehave story reporter callbacks into CustomStory,
 * CustomScenario and CustomStep records held by one shared ReportDataManager. beforeStory opens a
 * story for the calling thread and beforeScenario marks a scenario as running. Step callbacks then
 * append step records with screenshot paths, and afterScenario and afterStory roll the step
 * statuses up into scenario and story statuses. When threading is on, start and end times are read
 * from per-thread StoryThreadTiming queues, so the setCurrent*Date methods must have run first on
 * the same thread. When isRunOnAmazon() is true, most callbacks record nothing, and
 * printEveryThing merges every thread's stories and writes the report.
 */
package com.zentezo.automationReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jbehave.core.model.ExamplesTable;
import org.jbehave.core.model.GivenStories;
import org.jbehave.core.model.Lifecycle;
import org.jbehave.core.model.Meta;
import org.jbehave.core.model.Narrative;
import org.jbehave.core.model.OutcomesTable;
import org.jbehave.core.model.Scenario;
import org.jbehave.core.model.Story;
import org.jbehave.core.model.StoryDuration;
import org.jbehave.core.reporters.FilePrintStreamFactory;
import org.jbehave.core.reporters.Format;
import org.jbehave.core.reporters.StoryReporter;
import org.jbehave.core.reporters.StoryReporterBuilder;

public class AspireReport implements StoryReporter {

	/**
	 * Created eagerly; getInstance and the Aspire_Report format both return this object, so every
	 * callback reports into the same ReportDataManager.
	 */
	private static AspireReport singleton = new AspireReport();

	private ReportDataManager reportManager;

	private AspireReport() {
		reportManager = new ReportDataManager();
	}

	public ReportDataManager getReportDataManager() {
		return reportManager;
	}

	public static AspireReport getInstance() {
		return singleton;
	}

	public void storyNotAllowed(Story story, String filter) {
		// In isRunOnAmazon() mode no story model is kept, so this and the other model-updating
		// callbacks do nothing.
		if (!this.reportManager.isRunOnAmazon()) {
			CustomStory currentStory = this.reportManager.getCurrentStory();
			currentStory.setStatus(ExpectedResult.skipped);
			currentStory.setCurrentlyRunning(false);
		}
	}

	public void storyCancelled(Story story, StoryDuration storyDuration) {
		if (!this.reportManager.isRunOnAmazon()) {
			CustomStory currentStory = this.reportManager.getCurrentStory();
			currentStory.setStatus(ExpectedResult.failed);
			// The cancelled story's duration in seconds is recorded as its timeout.
			currentStory.setTimeOutSec(storyDuration.getDurationInSecs());
			currentStory.setCurrentlyRunning(false);
		}
	}

	public void beforeStory(Story story, boolean givenStory) {
		if (!this.reportManager.isRunOnAmazon()) {
			// A story with no scenarios gets no CustomStory, so the later afterStory finds nothing
			// running for this thread and leaves the model untouched.
			if (story.getScenarios().size() > 0) {
				this.reportManager.updateAllCurrentStoriesNotRunning();
				// Stories are grouped by the id of the thread that runs them, and this thread's
				// list is created on its first story.
				Long currentThreadId = Thread.currentThread().getId();
				if (reportManager.getStories().get(currentThreadId) == null)
					reportManager.getStories().put(currentThreadId, new ArrayList<CustomStory>());
				ArrayList<CustomStory> currentStories = reportManager.getStories().get(currentThreadId);

				this.reportManager.deleteIfStoryAlreadyExist(story);
				CustomStory currentStory = new CustomStory();
				currentStory.setStory(story);
				currentStory.setCurrentlyRunning(true);

				// In threading mode the start time comes from this thread's StoryThreadTiming, so
				// setCurrentStoryStartDate must already have run on this thread, or the lookup
				// yields null and this line throws NullPointerException.
				if (!this.reportManager.isThreading()) {
					currentStory.setStartDate(new Date());
				} else
					currentStory.setStartDate(
							this.reportManager.storyThreadTiming.get(Thread.currentThread().getId()).getStoryStartedAt());

				currentStories.add(currentStory);
			}
		}
	}

	/**
	 * Returns true if any story in this thread's list still has its running flag set, and false
	 * when the thread has no list yet.
	 */
	private boolean isThereRunningStoryForThisThread() {
		if (reportManager.getStories().get(Thread.currentThread().getId()) != null) {
			for (CustomStory story : reportManager.getStories().get(Thread.currentThread().getId())) {
				if (story.isCurrentlyRunning()) {
					return true;
				}
			}
		}

		return false;
	}

	public void afterStory(boolean givenStory) {
		if (!this.reportManager.isRunOnAmazon()) {
			if (isThereRunningStoryForThisThread()) {
				CustomStory story = this.reportManager.getCurrentStory();
				// A story that storyNotAllowed already marked skipped keeps that status. Otherwise
				// it is failed if any scenario failed, and passed otherwise; for example,
				// scenarios [passed, skipped] give passed.
				if (story.getStatus() == null || !story.getStatus().equals(ExpectedResult.skipped)) {
					boolean isFailed = false;
					for (CustomScenario scenario : story.getScenarios()) {
						if (scenario.getStatus().equals(ExpectedResult.failed)) {
							isFailed = true;
						}
					}

					if (isFailed) {
						story.setStatus(ExpectedResult.failed);
					} else {
						story.setStatus(ExpectedResult.passed);
					}
				}
				story.setEndDate(new Date());
				story.setCurrentlyRunning(false);
			}
		}
	}

	public void narrative(Narrative narrative) {
	}

	public void lifecyle(Lifecycle lifecycle) {
	}

	public void scenarioNotAllowed(Scenario scenario, String filter) {
		if (!this.reportManager.isRunOnAmazon()) {
			CustomScenario currentScenario = this.reportManager.getCurrentScenario();
			currentScenario.setStatus(ExpectedResult.skipped);
			currentScenario.setCurrentlyRunning(false);
		}
	}

	public void beforeScenario(String scenarioTitle) {
		if (!this.reportManager.isRunOnAmazon()) {
			this.reportManager.updateAllCurrentScenriosNotRunning();
			CustomScenario currentScenario = this.reportManager.getScenarioByTitle(scenarioTitle);
			currentScenario.setCurrentlyRunning(true);
			// In threading mode this takes the oldest queued scenario start time (index 0) and
			// removes it, so setCurrentScenarioStartDate calls must match beforeScenario calls one
			// for one and in the same order.
			if (!this.reportManager.isThreading()) {
				currentScenario.setStartDate(new Date());
			} else {
				currentScenario.setStartDate(
						this.reportManager.storyThreadTiming.get(Thread.currentThread().getId()).getScenarioStartedAt().get(0));
				this.reportManager.storyThreadTiming.get(Thread.currentThread().getId()).getScenarioStartedAt().remove(0);
			}
			reportManager.updateCurrentScenarioByTitle(currentScenario);

		}
	}

	public void scenarioMeta(Meta meta) {
	}

	public void afterScenario() {
		if (!this.reportManager.isRunOnAmazon()) {
			CustomScenario currentScenario = this.reportManager.getCurrentScenario();
			boolean isFailed = false;
			boolean isPending = false;
			// Checks every step, so a failed step and a pending step are both noticed wherever
			// they sit in the list.
			for (CustomStep step : currentScenario.getAllSteps()) {
				if (step.getStatus().equals(ExpectedResult.failed)) {
					isFailed = true;
				}

				if (step.getStatus().equals(ExpectedResult.skipped)) {
					isPending = true;
				}
			}

			// Skipped takes precedence over failed. For example, steps [failed, skipped] give
			// skipped, and [passed, igonred] give passed, because ignored and notPerformed steps
			// never change the result.
			if (isPending || ExpectedResult.skipped.equals(currentScenario.getStatus())) {
				currentScenario.setStatus(ExpectedResult.skipped);
			} else if (isFailed) {
				currentScenario.setStatus(ExpectedResult.failed);
			} else {
				currentScenario.setStatus(ExpectedResult.passed);
			}

			// The end time is consumed from the head of this thread's end-time queue, just as
			// beforeScenario consumes the start time.
			if (!this.reportManager.isThreading()) {
				currentScenario.setEndDate(new Date());
			} else {
				currentScenario.setEndDate(
						this.reportManager.storyThreadTiming.get(Thread.currentThread().getId()).getScenarioEndedAt().get(0));
				this.reportManager.storyThreadTiming.get(Thread.currentThread().getId()).getScenarioEndedAt().remove(0);
			}

			currentScenario.setCurrentlyRunning(false);
		}
	}

	public void givenStories(GivenStories givenStories) {
	}

	public void givenStories(List<String> storyPaths) {
	}

	public void beforeExamples(List<String> steps, ExamplesTable table) {
	}

	public void example(Map<String, String> tableRow) {
	}

	public void afterExamples() {
	}

	public void beforeStep(String step) {
		// Removes spaces, hyphens and underscores to form the screenshot name; for example, "Given
		// a user-name_x" becomes "Givenausernamex".
		String flatStep = step.replace(" ", "").replace("-", "").replace("_", "");
		if (this.reportManager.isRunOnAmazon()) {
			System.out.println("#######beforeStep#######:" + flatStep);
			ReportWebDriverHandler.saveScreenshot(flatStep);
		} else {
			String screenshotPath = "";
			// When pre-step screenshots are off, an empty path is still stored, so a path left
			// over from the previous step is not copied into this step's record.
			if (this.reportManager.isPreScreenshotEnabled()) {
				screenshotPath = ReportWebDriverHandler.saveScreenshot(flatStep);
			}

			CustomScenario scenario = this.reportManager.getCurrentScenario();
			// The scenario holds this path until successful or failed copies it into the step
			// record.
			scenario.setPreStepScreenshot(screenshotPath);
		}
	}

	public void successful(String step) {
		String flatStep = step.replace(" ", "").replace("-", "").replace("_", "");
		if (this.reportManager.isRunOnAmazon()) {
			System.out.println("#######afterStep#######:" + flatStep);
			ReportWebDriverHandler.saveScreenshot(flatStep);
		} else {
			CustomStep currentStep = new CustomStep();
			currentStep.setStep(step);
			currentStep.setStatus(ExpectedResult.passed);
			currentStep.setExceptionMessage("");
			CustomScenario scenario = this.reportManager.getCurrentScenario();

			String screenshotPath = "";
			// A post-step screenshot is taken only when enabled; otherwise the step records an
			// empty post path.
			if (this.reportManager.isPostScreenshotEnabled()) {
				screenshotPath = ReportWebDriverHandler.saveScreenshot(flatStep);
			}

			currentStep.setPreScreenshot(scenario.getPreStepScreenshot());
			currentStep.setPostScreenshot(screenshotPath);
			scenario.getAllSteps().add(currentStep);
		}
	}

	public void ignorable(String step) {
		if (!this.reportManager.isRunOnAmazon()) {
			CustomStep currentStep = new CustomStep();
			currentStep.setStep(step);
			currentStep.setStatus(ExpectedResult.igonred);
			currentStep.setExceptionMessage("");
			CustomScenario scenario = this.reportManager.getCurrentScenario();
			scenario.getAllSteps().add(currentStep);
		}
	}

	/**
	 * A pending step is recorded as skipped, which afterScenario then turns into a skipped
	 * scenario.
	 */
	public void pending(String step) {
		if (!this.reportManager.isRunOnAmazon()) {
			CustomStep currentStep = new CustomStep();
			currentStep.setStep(step);
			currentStep.setStatus(ExpectedResult.skipped);
			currentStep.setExceptionMessage("");
			CustomScenario scenario = this.reportManager.getCurrentScenario();
			scenario.getAllSteps().add(currentStep);
		}
	}

	/**
	 * Ignored, pending and not-performed steps are recorded without any screenshot paths.
	 */
	public void notPerformed(String step) {
		if (!this.reportManager.isRunOnAmazon()) {
			CustomStep currentStep = new CustomStep();
			currentStep.setStep(step);
			currentStep.setStatus(ExpectedResult.notPerformed);
			currentStep.setExceptionMessage("");
			CustomScenario scenario = this.reportManager.getCurrentScenario();
			scenario.getAllSteps().add(currentStep);
		}
	}

	public void failed(String step, Throwable cause) {
		String flatStep = step.replace(" ", "").replace("-", "").replace("_", "");
		if (this.reportManager.isRunOnAmazon()) {
			System.out.println("#######afterStep#######:" + flatStep);
			ReportWebDriverHandler.saveScreenshot(flatStep);
		} else {
			CustomStep currentStep = new CustomStep();
			currentStep.setStep(step);
			currentStep.setStatus(ExpectedResult.failed);
			// The message and stack trace come from the wrapped cause rather than from cause
			// itself, and the message falls back to toString() when the message is null.
			currentStep.setExceptionMessage(cause.getCause().getMessage() == null ? cause.getCause().toString() : cause.getCause().getMessage());
			currentStep.setStackTrace(ExceptionUtils.getStackTrace(cause.getCause()));

			CustomScenario scenario = this.reportManager.getCurrentScenario();

			String screenshotPath = "";
			if (this.reportManager.isFailedScreenshotEnabled()) {
				screenshotPath = ReportWebDriverHandler.saveScreenshot(flatStep);
			}

			currentStep.setPreScreenshot(scenario.getPreStepScreenshot());
			// A failure screenshot goes into failedScreenshot, not into postScreenshot.
			currentStep.setFailedScreenshot(screenshotPath);
			scenario.getAllSteps().add(currentStep);
		}
	}

	public void failedOutcomes(String step, OutcomesTable table) {
	}

	public void restarted(String step, Throwable cause) {
	}

	public void dryRun() {
	}

	public void pendingMethods(List<String> methods) {
	}

	public String getReportFileName() {
		return this.reportManager.getReportFileName();
	}

	/**
	 * Flattens every thread's story list into one list and clears storiesPerMeta. It then writes
	 * the per-story meta reports, if enabled, before the combined report.
	 */
	public void printEveryThing() {
		if (!this.reportManager.isRunOnAmazon()) {
			ArrayList<CustomStory> allStories = new ArrayList<CustomStory>();
			for (Long key : this.reportManager.getStories().keySet()) {
				ArrayList<CustomStory> storiesPart = this.reportManager.getStories().get(key);
				if (storiesPart != null) {
					for (CustomStory story : storiesPart)
						allStories.add(story);
				} else {
					System.out.println("####################stories part was null");
				}
			}

			if (this.reportManager.storiesPerMeta != null)
				this.reportManager.storiesPerMeta.clear();

			if (this.reportManager.isGenerateReportPerStory()) {
				this.reportManager.writeReportPerStoryMeta(allStories);
			}

			this.reportManager.writeReport(allStories, false, null);
		}
	}

	public void setReportFileName(String reportFileName) {
		this.reportManager.setReportFileName(reportFileName);
	}

	/**
	 * Replaces this thread's timing with a fresh object, which discards any queued scenario times;
	 * in threading mode it must run before beforeStory.
	 */
	public void setCurrentStoryStartDate() {
		StoryThreadTiming storyTiming = new StoryThreadTiming();
		storyTiming.setStoryStartedAt(new Date());
		this.reportManager.storyThreadTiming.put(Thread.currentThread().getId(), storyTiming);
	}

	/**
	 * Requires a timing object that setCurrentStoryStartDate already created on this thread.
	 */
	public void setCurrentStoryEndDate() {
		StoryThreadTiming storyTiming = this.reportManager.storyThreadTiming.get(Thread.currentThread().getId());
		storyTiming.setStoryEndedAt(new Date());
		this.reportManager.storyThreadTiming.put(Thread.currentThread().getId(), storyTiming);
	}

	/**
	 * Appends to the queue that beforeScenario consumes from the front, one entry per scenario.
	 */
	public void setCurrentScenarioStartDate() {
		StoryThreadTiming storyTiming = this.reportManager.storyThreadTiming.get(Thread.currentThread().getId());
		storyTiming.getScenarioStartedAt().add(new Date());
		this.reportManager.storyThreadTiming.put(Thread.currentThread().getId(), storyTiming);
	}

	/**
	 * Appends to the queue that afterScenario consumes from the front.
	 */
	public void setCurrentScenarioEndDate() {
		StoryThreadTiming storyTiming = this.reportManager.storyThreadTiming.get(Thread.currentThread().getId());
		storyTiming.getScenarioEndedAt().add(new Date());
		this.reportManager.storyThreadTiming.put(Thread.currentThread().getId(), storyTiming);
	}

	/**
	 * Named "AspireReport", this format ignores the factory and the builder and returns the
	 * singleton, so every configuration that uses it reports into the same manager.
	 */
	public static final Format Aspire_Report = new Format("AspireReport") {

		public StoryReporter createStoryReporter(FilePrintStreamFactory factory, StoryReporterBuilder storyReporterBuilder) {
			return AspireReport.singleton;
		}

	};
}
