/*
 * After all tests finish, writes the test results as a CTRF JSON report, but only when the loaded
 * Ralraro config has a report section with a CTRF formatter. The start and end times and the
 * coverage value are passed through to CtrfReportWriter unchanged.
 */
package io.ralraro.openapi.service

import io.ralraro.core.ReportFormatterType
import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.log.logger
import io.ralraro.openapi.a.c.CtrfReportWriter
import io.ralraro.test.RalraroAfterAllHook
import io.ralraro.test.TestResultRecord

class CtrfReportFromJUnitXmlHook: RalraroAfterAllHook {
    override fun onAfterAllTests(
        testResultRecords: List<TestResultRecord>?,
        startTime: Long,
        endTime: Long,
        coverage: Int
    ) {
        // A missing config, report section or CTRF formatter each ends the hook silently; only
        // null records get a log message.
        val config = loadRalraroConfigOrNull(configFilePath) ?: return
        val report = config.report ?: return
        // The formatter is only checked for presence; its value is not used.
        report.getFormatterWithType(ReportFormatterType.CTRF) ?: return

        if (testResultRecords == null) {
            logger.log("No test result records found, skipping the CTRF report generation.")
            return
        }

        try {
            // This path is relative to the process working directory.
            val reportPath = "./build/reports/ralraro/ctrf/ctrf-report.json"
            CtrfReportWriter.writeReport(testResultRecords, reportPath, startTime, endTime, coverage)
            logger.log("The CTRF report for is saved at $reportPath")
        } catch(throwable: Throwable) {
            logger.log(throwable, "Failed while generating CTRF report.")
        }
    }
}
