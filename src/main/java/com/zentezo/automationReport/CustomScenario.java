/*
 * Holds one scenario of a story for the report: its title, status, running flag, start and end
 * dates, a screenshot path and its steps in order. The manager finds scenarios by title or by the
 * running flag. The report writer reads their status, dates and steps.
 */
package com.zentezo.automationReport;

import java.util.ArrayList;
import java.util.Date;

public class CustomScenario {
	private String title;

	private ExpectedResult status;

	private boolean currentlyRunning;

	private Date startDate;

	private Date endDate;

	private String preStepScreenshot;

	/**
	 * Created empty in the constructor and has no setter, so getAllSteps hands out this object
	 * itself and adding to it changes this scenario.
	 */
	private ArrayList<CustomStep> allSteps;

	public CustomScenario() {
		this.allSteps = new ArrayList<CustomStep>();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getPreStepScreenshot() {
		return preStepScreenshot;
	}

	public void setPreStepScreenshot(String preStepScreenshot) {
		this.preStepScreenshot = preStepScreenshot;
	}

	public ArrayList<CustomStep> getAllSteps() {
		return allSteps;
	}

}
