// Stand-in for the core library: small helpers for files, flags, messages and exits.
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.Value
import java.io.File
import kotlin.system.exitProcess

val yamlMapper: ObjectMapper = ObjectMapper(YAMLFactory())

data class ContractPathData(val baseDir: String, val path: String)

object Flags {
    fun getStringValue(name: String): String? = System.getenv(name) ?: System.getProperty(name)
    fun getBooleanValue(name: String, default: Boolean = false): Boolean = getStringValue(name)?.toBoolean() ?: default
}

object Utilities {
    fun exceptionCauseMessage(e: Throwable): String =
        generateSequence(e) { it.cause }.mapNotNull { it.message ?: it.javaClass.simpleName }.distinct().joinToString("\n")
}

fun exceptionCauseMessage(e: Throwable): String = Utilities.exceptionCauseMessage(e)

fun exitWithMessage(message: String): Nothing {
    System.err.println(message)
    exitProcess(1)
}

fun exitIfAnyDoNotExist(label: String, paths: List<String>) {
    paths.filterNot { File(it).exists() }.takeIf { it.isNotEmpty() }?.let { exitWithMessage("$label: ${it.joinToString(", ")}") }
}

fun jsonStringToValue(value: String): Value = parsedJsonValue(value)

fun consolePrintableURL(host: String, port: Int): String = "http://${if (host == "0.0.0.0") "localhost" else host}:$port"

fun contractFilePathsFrom(configFilePath: String, workingDirectory: String, selector: (io.ralraro.core.Source) -> List<String>): List<ContractPathData> =
    loadRalraroConfigOrNull(configFilePath)?.sources.orEmpty().flatMap { source ->
        selector(source).map { ContractPathData(source.directory ?: File(configFilePath).absoluteFile.parent ?: "", File(source.directory ?: ".", it).path) }
    }

fun contractStubPaths(configFilePath: String): List<ContractPathData> = contractFilePathsFrom(configFilePath, ".ralraro") { it.stubContracts }
