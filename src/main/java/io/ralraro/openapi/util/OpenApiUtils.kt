/*
 * Turns `Value` trees into block-style YAML, reshapes file paths for display, finds test-result
 * XML files and loads the configuration. The path helpers split on `File.separator`, so results
 * follow the host platform. Config loading never throws; it falls back to a default
 * `RalraroConfig`.
 */
package io.ralraro.openapi.util

import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value
import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

private val dumperOptions = DumperOptions().apply {
    defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
    isPrettyFlow = true
}
val yaml = Yaml(dumperOptions)

fun Value.toYaml(): String = yaml.dump(toPlain(this))
/**
 * Objects become maps and arrays become lists, recursively, and scalars become their native value,
 * so SnakeYAML dumps plain structures. Any other `Value` kind becomes null.
 */
private fun toPlain(value: Value): Any? = when (value) {
    is JSONObjectValue -> value.jsonObject.mapValues { (_, child) -> toPlain(child) }
    is JSONArrayValue -> value.list.map(::toPlain)
    is ScalarValue -> value.nativeValue
    else -> null
}

/**
 * With "/" as the separator, "/a/b/c/d" has four parts and gives ".../b/c/d", "/a/b" stays "/a/b",
 * and null gives "".
 */
fun shortenPath(path: String?): String {
    if (path===null) return ""
    val maxParts = 3
    val parts = path.split(File.separator).filter { it.isNotEmpty() }
    val prefix = when {
        parts.size > maxParts -> "..." + File.separator
        path.startsWith(File.separator) -> File.separator
        else -> ""
    }
    return parts.takeLast(maxParts).joinToString(File.separator, prefix = prefix)
}

/**
 * A blank path gives "". A blank base, or a path that `relativeTo` rejects with
 * `IllegalArgumentException`, returns the path unchanged.
 */
fun relativePath(path: String?, base: String? = currentDirectory()): String =
    path.takeUnless { it.isNullOrBlank() }?.let { p ->
        base.takeUnless { it.isNullOrBlank() }?.let { b ->
            try { File(p).relativeTo(File(b)).path } catch (_: IllegalArgumentException) { p }
        } ?: p
    } ?: ""

/**
 * "/a/b/c" and "/a/b/d" share ["", "a", "b"] and give "/a/b". With nothing shared the result is
 * the separator, and an empty list gives "".
 */
fun commonPrefixPath(paths: List<String>): String =
    paths.takeUnless { it.isEmpty() }?.let {
        paths.map { it.split(File.separator) }
            .reduce { acc, parts -> acc.zip(parts).takeWhile { it.first == it.second }.map { it.first } }
            .joinToString(File.separator)
            .ifEmpty { File.separator }
    } ?: ""

fun currentDirectory(): String =
    System.getProperty("user.dir").orEmpty().ifEmpty { File(".").path }

/**
 * A given `dir` replaces the four default build-output locations. Only direct `.xml` children are
 * returned, and an unlistable directory is logged and skipped.
 */
fun findTestResultFiles(dir: File?): List<File> =
    listOf("build/test-results/test", "target/surefire-reports", "build/reports/tests/test", "out/test/results")
        .map(::File)
        .let { if (dir != null) listOf(dir) else it}
        .filter { it.exists() && it.isDirectory }
        .flatMap { it.listFiles()?.filter { f -> f.name.endsWith(".xml") } ?: run { logger.log("Could not list files in directory: ${it.absolutePath}"); emptyList() } }

/**
 * Any `Throwable`, not just I/O failures, is logged and yields the default configuration.
 */
fun loadRalraroConfig(): RalraroConfig =
    try {
        toRalraroConfig(File(configFilePath))
    } catch (e: Throwable) {
        logger.log(e, "Could not read the configuration file $configFilePath, using the default configuration")
        RalraroConfig()
    }
