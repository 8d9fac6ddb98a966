// Stand-in for the core library: logging to the console and to files.
package io.ralraro.core.log

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.config.LoggingConfiguration
import java.io.File
import java.time.LocalDateTime

interface LogMessage { fun toLogString(): String }

data class StringLog(val msg: String) : LogMessage { override fun toLogString(): String = msg }

class HttpLogMessage : LogMessage {
    private var request: HttpRequest? = null
    private var response: HttpResponse? = null
    private var requestTime: LocalDateTime? = null
    fun addRequestWithCurrentTime(request: HttpRequest) { this.request = request; requestTime = LocalDateTime.now() }
    fun addResponseWithCurrentTime(response: HttpResponse) { this.response = response }
    fun addResponse(stubResponse: io.ralraro.stub.HttpStubResponse) { this.response = stubResponse.response }
    override fun toLogString(): String = listOfNotNull(
        request?.let { "--------------------\nRequest at $requestTime\n${it.toLogString()}" },
        response?.let { "Response\n${it.toLogString()}" }
    ).joinToString("\n\n")
}

interface LogPrinter { fun print(text: String) }

object ConsolePrinter : LogPrinter { override fun print(text: String) = println(text) }

data class LogDirectory(val directory: File, val fileName: String) {
    val file: File get() = directory.also { it.mkdirs() }.resolve(fileName)
}

class TextFilePrinter(private val logDirectory: LogDirectory) : LogPrinter {
    override fun print(text: String) = logDirectory.file.appendText(text + System.lineSeparator())
}

class CompositePrinter(val printers: List<LogPrinter> = listOf(ConsolePrinter)) : LogPrinter {
    override fun print(text: String) = printers.forEach { it.print(text) }
}

abstract class LogStrategy(private val printer: LogPrinter) {
    private var indentation = 0
    private var infoEnabled = true
    protected abstract val debugEnabled: Boolean
    fun log(msg: String) { if (infoEnabled) printer.print(" ".repeat(indentation) + msg) }
    fun log(msg: LogMessage) = log(msg.toLogString())
    fun log(e: Throwable, msg: String? = null) = log(listOfNotNull(msg, e.message ?: e.toString()).joinToString(": "))
    fun debug(msg: String) { if (debugEnabled) log(msg) }
    fun debug(e: Throwable, msg: String? = null) { if (debugEnabled) log(e, msg) }
    fun boundary() = log("")
    fun disableInfoLogging() { infoEnabled = false }
    fun enableInfoLogging() { infoEnabled = true }
    fun <T> withIndentation(count: Int, block: () -> T): T {
        indentation += count
        try { return block() } finally { indentation -= count }
    }
}

class Verbose(printer: LogPrinter = CompositePrinter()) : LogStrategy(printer) { override val debugEnabled = true }
class NonVerbose(printer: LogPrinter = CompositePrinter()) : LogStrategy(printer) { override val debugEnabled = false }

var logger: LogStrategy = NonVerbose()

@JvmName("useLogger")
fun setLogger(logStrategy: LogStrategy) { logger = logStrategy }

fun newLogger(printers: List<LogPrinter>, configuration: LoggingConfiguration): LogStrategy =
    if (configuration.debug) Verbose(CompositePrinter(printers)) else NonVerbose(CompositePrinter(printers))

fun consoleLog(msg: String) = ConsolePrinter.print(msg)
fun consoleLog(msg: LogMessage) = ConsolePrinter.print(msg.toLogString())
fun consoleLog(e: Throwable, msg: String? = null) = ConsolePrinter.print(listOfNotNull(msg, e.message ?: e.toString()).joinToString(": "))
