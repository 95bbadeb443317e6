/*
 * Holds one thread's story start and end times along with queues of scenario start and end times.
 * The setCurrent*Date methods in AspireReport add to these queues, and beforeScenario and
 * afterScenario read and remove entries from index 0.
 */
package com.zentezo.automationReport;

import java.util.ArrayList;
import java.util.Date;

public class StoryThreadTiming {
	private Date storyStartedAt;

	private Date storyEndedAt;

	private ArrayList<Date> scenarioStartedAt;

	private ArrayList<Date> scenarioEndedAt;

	/**
	 * Both lists start out empty, so add works without a null check.
	 */
	public StoryThreadTiming() {
		this.scenarioStartedAt = new ArrayList<Date>();
		this.scenarioEndedAt =  new ArrayList<Date>();
	}

	public Date getStoryStartedAt() {
		return storyStartedAt;
	}

	public void setStoryStartedAt(Date storyStartedAt) {
		this.storyStartedAt = storyStartedAt;
	}

	public Date getStoryEndedAt() {
		return storyEndedAt;
	}

	public void setStoryEndedAt(Date storyEndedAt) {
		this.storyEndedAt = storyEndedAt;
	}

	/**
	 * Returns the live list; AspireReport adds to it and removes from it directly.
	 */
	public ArrayList<Date> getScenarioStartedAt() {
		return scenarioStartedAt;
	}

	public void setScenarioStartedAt(ArrayList<Date> scenarioStartedAt) {
		this.scenarioStartedAt = scenarioStartedAt;
	}

	public ArrayList<Date> getScenarioEndedAt() {
		return scenarioEndedAt;
	}

	public void setScenarioEndedAt(ArrayList<Date> scenarioEndedAt) {
		this.scenarioEndedAt = scenarioEndedAt;
	}

}
