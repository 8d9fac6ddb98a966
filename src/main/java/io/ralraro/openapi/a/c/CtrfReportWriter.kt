/*
 * Maps contract test records to a CTRF JSON report with one entry per test and a summary of counts
 * and start and stop times, then writes it pretty-printed to the given path.
 */
package io.ralraro.openapi.a.c

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.test.TestResultRecord
import java.io.File

/** Writes the contract tests' results as a CTRF (Common Test Report Format) JSON report. */
object CtrfReportWriter {
    fun writeReport(testResultRecords: List<TestResultRecord>, reportPath: String, startTime: Long, endTime: Long, coverage: Int) {
        // Each test is named from method, path and status, for example "GET /pets -> 200", and its
        // duration is written as 0.
        val tests = testResultRecords.map { record ->
            mapOf(
                "name" to "${record.method} ${record.path} -> ${record.responseStatus}",
                "status" to if (record.isSuccess) "passed" else "failed",
                "duration" to 0,
                "extra" to mapOf("exampleId" to record.exampleId)
            )
        }
        // failed is the total minus passed: 10 records with 7 successes give passed 7 and failed
        // 3, while pending, skipped and other are always 0.
        val passed = testResultRecords.count { it.isSuccess }
        val report = mapOf(
            "results" to mapOf(
                "tool" to mapOf("name" to "ralraro-openapi"),
                "summary" to mapOf(
                    "tests" to tests.size, "passed" to passed, "failed" to tests.size - passed,
                    "pending" to 0, "skipped" to 0, "other" to 0, "start" to startTime, "stop" to endTime
                ),
                "tests" to tests,
                "extra" to mapOf("coverage" to coverage)
            )
        )
        // Parent directories are created first so the report can go to a new directory, and any
        // existing file there is overwritten.
        File(reportPath).apply { parentFile?.mkdirs() }
            .writeText(ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(report))
    }
}
