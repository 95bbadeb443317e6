/*
 * Holds one JBehave story for the report together with its status, running flag, start and end
 * dates, a timeout in seconds and its scenarios in order. The manager looks up the current story
 * by the running flag and removes an earlier entry by the story's path. The report writer shows
 * the story's path, name and timeout.
 */
package com.zentezo.automationReport;

import java.util.ArrayList;
import java.util.Date;

import org.jbehave.core.model.Story;

public class CustomStory {
	private Story story;

	private ExpectedResult status;

	private boolean currentlyRunning;

	private Date startDate;

	private Date endDate;

	/**
	 * Boxed so it can stay null, which the report renders as an empty cell.
	 */
	private Long timeOutSec;

	private ArrayList<CustomScenario> scenarios;

	public CustomStory() {
		this.scenarios = new ArrayList<CustomScenario>();
	}

	public Story getStory() {
		return story;
	}

	public void setStory(Story story) {
		this.story = story;
	}

	public ExpectedResult getStatus() {
		return status;
	}

	public void setStatus(ExpectedResult status) {
		this.status = status;
	}

	public boolean isCurrentlyRunning() {
		return currentlyRunning;
	}

	public void setCurrentlyRunning(boolean currentlyRunning) {
		this.currentlyRunning = currentlyRunning;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Long getTimeOutSec() {
		return timeOutSec;
	}

	public void setTimeOutSec(Long timeOutSec) {
		this.timeOutSec = timeOutSec;
	}

	public ArrayList<CustomScenario> getScenarios() {
		return scenarios;
	}

}
