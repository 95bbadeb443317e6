/*
 * Status values that a story, scenario or step record can carry in the report.
 */
package com.zentezo.automationReport;

public enum ExpectedResult {
	passed,
	failed,
	skipped,
	igonred,
	notPerformed
}
