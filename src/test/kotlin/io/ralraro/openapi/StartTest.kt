/*
 * Runs the top-level command with --version and --help through the same picocli setup the CLI
 * uses. Output is captured by pointing the command line's standard output at a StringWriter, and
 * the tests check the exit code and the printed text.
 */
package io.ralraro.openapi

import io.ralraro.openapi.application.RalraroOpenAPICommand
import io.ralraro.openapi.application.RalraroOpenapiSubcommands
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import picocli.CommandLine
import java.io.PrintWriter
import java.io.StringWriter

class StartTest {
    private fun run(vararg args: String): Pair<Int, String> {
        val out = StringWriter()
        val commandLine = CommandLine(RalraroOpenAPICommand()).setOut(PrintWriter(out))
        RalraroOpenapiSubcommands.configure(commandLine)
        return commandLine.execute(*args) to out.toString()
    }

    @Test
    fun `version prints the enterprise and the core version`() {
        val (exitCode, output) = run("--version")
        assertEquals(0, exitCode)
        assertTrue(output.contains("Ralraro Enterprise Version: v1.29.2"), output)
        assertTrue(output.contains("Ralraro Version: "), output)
    }

    @Test
    fun `help lists each subcommand`() {
        val (_, output) = run("--help")
        listOf("openapi", "examples", "test", "stub", "validate", "backward-compatibility-check").forEach {
            // The \b boundaries make each name match only as a whole word, so test is not found
            // inside testBaseURL. A failure prints the whole help text.
            assertTrue(Regex("\\b$it\\b").containsMatchIn(output), "$it is missing from:\n$output")
        }
    }
}
