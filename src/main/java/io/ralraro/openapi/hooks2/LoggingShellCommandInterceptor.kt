/*
 * Runs a shell command as an interceptor hook: the JSON object is written to the command's stdin
 * as text, and its stdout, parsed back as a JSON object, becomes the processed value. intercept
 * builds every outcome, and interceptValue only reads the processed value from it. Timeouts,
 * non-zero exits, blank output, parse errors and thrown errors each come back as failure results,
 * and stderr from a successful run is printed.
 */
package io.ralraro.openapi.hooks2

import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.InterceptorError
import io.ralraro.stub.InterceptorResult
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class LoggingShellCommandInterceptor(
    private val command: String,
    private val timeoutSeconds: Long = 10
) : InterceptorHook {
    override fun intercept(value: JSONObjectValue, hookName: String): InterceptorResult<JSONObjectValue> {
        try {
            // The command runs under sh -c, so pipes, quoting and other shell syntax work in it.
            val process = ProcessBuilder()
                .command("sh", "-c", command)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()
            // Both outputs are read while the process runs, so that a full pipe cannot block it
            val outputReader = FutureTask { BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { it.readText() } }
            val stderrReader = FutureTask { BufferedReader(InputStreamReader(process.errorStream)).use { it.readText() } }
            // Daemon threads mean a reader still blocked after a timeout does not keep the JVM
            // alive.
            listOf(outputReader, stderrReader).forEach { thread(isDaemon = true, block = it::run) }

            // Write input to stdin
            OutputStreamWriter(process.outputStream, Charsets.UTF_8).use {
                // Closing the writer through use ends stdin, so a command that reads to end of
                // input can finish.
                it.write(value.toStringLiteral())
                it.flush()
            }

            // With the default of 10, a command still running after 10 seconds is killed and
            // reported as exit code -1, without its output.
            val completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return InterceptorResult.failure(
                    interceptorName = hookName,
                    originalValue = value,
                    error = InterceptorError(
                        -1, // Mocked exit code
                        "",
                        "Process timed out after $timeoutSeconds seconds",
                        hookName
                    )
                )
            }

            val exitCode = process.exitValue()
            // Blocks until the reader thread hits end of stream, which an exited process normally
            // gives.
            val output = outputReader.get()
            val stderr = stderrReader.get()

            // For example, exit code 2 yields a failure carrying both captured stdout and stderr.
            if (exitCode != 0) {
                return InterceptorResult.failure(
                    interceptorName = hookName,
                    originalValue = value,
                    error = InterceptorError(exitCode, output, stderr, hookName)
                )
            }

            // Stderr is logged here only when the exit code is 0, and it does not turn the result
            // into a failure.
            if(stderr.isNotEmpty()) {
                println("Stderr output from hook '$hookName':${System.lineSeparator()}$stderr")
            }

            // Whitespace-only stdout counts as empty and fails with exit code 0.
            if (output.isBlank()) {
                return InterceptorResult.failure(
                    interceptorName = hookName,
                    originalValue = value,
                    error = InterceptorError(0, "", "Hook returned empty output", hookName)
                )
            }

            return try {
                val transformed = parsedJSONObject(output)
                InterceptorResult.success(
                    interceptorName = hookName,
                    originalValue = value,
                    processedValue = transformed
                )
            } catch (e: Throwable) {
                // The raw stdout is kept in the error so that a parse failure can be inspected.
                InterceptorResult.failure(
                    interceptorName = hookName,
                    originalValue = value,
                    error = InterceptorError(
                        exitCode = 0,
                        stdout = output,
                        stderr = "Error parsing JSON output: ${e.message}",
                        hookName = hookName
                    )
                )
            }
        } catch (e: Throwable) {
            // Catches failures such as the process not starting or stdin not being writable; exit
            // code -1 marks that no exit code came from a process.
            return InterceptorResult.failure(
                interceptorName = hookName,
                originalValue = value,
                error = InterceptorError(-1, "", "Error executing command: ${e.message}", hookName)
            )
        }
    }

    /**
     * Overrides the interface default so that every call goes through the process, returning the
     * result's processed value.
     */
    override fun interceptValue(value: JSONObjectValue, hookName: String): JSONObjectValue? {
        return intercept(value, hookName).processedValue
    }
}
