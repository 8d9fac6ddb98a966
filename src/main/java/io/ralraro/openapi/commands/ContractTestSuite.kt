/*
 * Exposes the inherited contract tests to JUnit Jupiter; both overrides only delegate to the
 * parent.
 */
package io.ralraro.openapi.commands

import io.ralraro.test.RalraroContractTest
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

class ContractTestSuite : RalraroContractTest {
    /**
     * The annotation on this override lets Jupiter discover the inherited dynamic tests.
     */
    @TestFactory
    override fun testStream(): Stream<DynamicTest> {
        return super.testStream()
    }

    override fun generateReports() {
        super.generateReports()
    }
}
