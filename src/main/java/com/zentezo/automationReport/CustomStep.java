/*
 * Holds the report data of one step: its text, status, the message and stack trace of its
 * exception, and paths to screenshots taken before, after and on failure. The report writer prints
 * the text fields escaped and wraps the stack trace in a pre block. It turns each non-empty
 * screenshot path into a link.
 */
package com.zentezo.automationReport;

public class CustomStep {
	private String step;

	private ExpectedResult status;

	private String exceptionMessage;

	private String stackTrace;

	/**
	 * Like the other two screenshot paths, null or empty leaves its link out of the report.
	 */
	private String preScreenshot;

	private String postScreenshot;

	private String failedScreenshot;

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public ExpectedResult getStatus() {
		return status;
	}

	public void setStatus(ExpectedResult status) {
		this.status = status;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getPreScreenshot() {
		return preScreenshot;
	}

	public void setPreScreenshot(String preScreenshot) {
		this.preScreenshot = preScreenshot;
	}

	public String getPostScreenshot() {
		return postScreenshot;
	}

	public void setPostScreenshot(String postScreenshot) {
		this.postScreenshot = postScreenshot;
	}

	public String getFailedScreenshot() {
		return failedScreenshot;
	}

	public void setFailedScreenshot(String failedScreenshot) {
		this.failedScreenshot = failedScreenshot;
	}

}
