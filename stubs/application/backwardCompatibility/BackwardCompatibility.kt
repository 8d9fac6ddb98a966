// Stand-in for the core CLI: `backward-compatibility-check` compares a spec with its version in git's HEAD, using openapi-diff.
package application.backwardCompatibility

import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.enterprise.runner.CommandRunner
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse
import org.openapitools.openapidiff.core.OpenApiCompare
import org.openapitools.openapidiff.core.model.Changed
import org.openapitools.openapidiff.core.model.ChangedApiResponse
import org.openapitools.openapidiff.core.model.ChangedParameters
import org.openapitools.openapidiff.core.model.ChangedRequestBody
import org.openapitools.openapidiff.core.model.ChangedSchema
import org.openapitools.openapidiff.core.model.ComposedChanged
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

enum class CompatibilityResult { PASSED, FAILED, UNKNOWN }

interface BackwardCompatibilityCheckHook {
    fun check(backwardCompatibilityResult: Results, centralRepoUrl: String, specFilePath: String): Pair<CompatibilityResult, List<OperationUsageResponse>>
    fun failedVerdictAndMessage(processedSpec: BackwardCompatibilityCheckBaseCommand.ProcessedSpec, strictMode: Boolean): Pair<CompatibilityResult, String>
    fun logStartedMessage(failedSpecs: List<BackwardCompatibilityCheckBaseCommand.ProcessedSpec>)
    fun logCompletedMessage()
}

class BackwardCompatibilityCheckOptions {
    @CommandLine.Option(names = ["--target-path"], description = ["The spec file to check"])
    var targetPath: String = ""

    @CommandLine.Option(names = ["--base-branch"], description = ["The git revision to compare with"], defaultValue = "HEAD")
    var baseBranch: String = "HEAD"

    @CommandLine.Option(names = ["--strict"], description = ["Fail even when no consumer uses the broken operations"])
    var strictMode: Boolean = false
}

object BackwardCompatibilityCheckBaseCommand {
    data class ProcessedSpec(val specFilePath: String, val results: Results, val computedCompatibilityCheckHookResult: Pair<CompatibilityResult, List<OperationUsageResponse>>)
}

/** Each operation of the older spec that the newer one breaks, as openapi-diff finds it, fails with what broke and the older scenario. */
fun compare(older: Feature, newer: Feature): Results {
    val diff = OpenApiCompare.fromLocations(older.path, newer.path)
    val broken = diff.missingEndpoints.associate { "${it.method} ${it.pathUrl}" to listOf("is missing in the new spec") } +
        diff.changedOperations.filter { it.isIncompatible }.associate { "${it.httpMethod} ${it.pathUrl}" to breaks(it, "") }
    return Results(older.scenarios.map { old ->
        broken[old.apiIdentifier]?.let { Result.Failure("${old.apiIdentifier}: ${it.joinToString("; ")}").updateScenario(old) } ?: Result.Success()
    })
}

/** What broke in a changed part of an operation, each named by where it is. */
private fun breaks(changed: Changed?, where: String): List<String> {
    if (changed == null || !changed.isIncompatible) return emptyList()
    val found = when (changed) {
        is ChangedSchema -> changed.required?.takeIf { it.isIncompatible }?.let { required ->
            required.increased.map { "$where$it is newly required" } + required.missing.map { "$where$it is no longer required" }
        }.orEmpty() + listOfNotNull("${where}type changed".takeIf { changed.isChangedType }) +
            changed.missingProperties.keys.takeIf { changed.isCoreChanged.isIncompatible }.orEmpty().map { "$where$it was removed" } +
            changed.changedProperties.flatMap { (key, property) -> breaks(property, "$where$key.") } + breaks(changed.items, "$where[].")
        is ChangedParameters -> changed.missing.map { "${it.`in`} parameter ${it.name} was removed" } +
            changed.increased.filter { it.required == true }.map { "new required ${it.`in`} parameter ${it.name}" } +
            changed.changed.flatMap { breaks(it, "${it.`in`} parameter ${it.name}: ") }
        is ChangedRequestBody -> changed.changedElements.flatMap { breaks(it, "request body: ") }
        is ChangedApiResponse -> changed.missing.keys.map { "response $it was removed" } +
            changed.changed.flatMap { (status, response) -> breaks(response, "response $status: ") }
        is ComposedChanged -> changed.changedElements.flatMap { breaks(it, where) }
        else -> emptyList()
    }
    return found.ifEmpty { listOf("${where}changed incompatibly") }
}

@CommandLine.Command(name = "backward-compatibility-check", mixinStandardHelpOptions = true,
    description = ["Check that a spec is backward compatible with its version in git"])
class BackwardCompatibilityCheckCommandV2(
    @field:CommandLine.Mixin val options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions(),
    private val runner: CommandRunner? = null
) : Callable<Int> {
    override fun call(): Int {
        runner?.let { return it.runBackwardCompatibilityCheck(options).exitCode }
        if (options.targetPath.isBlank()) io.ralraro.core.utilities.exitWithMessage("Missing required option: '--target-path'")
        val file = File(options.targetPath)
        io.ralraro.core.utilities.exitIfAnyDoNotExist("The following specifications do not exist", listOf(file.path))
        val dir = file.absoluteFile.parentFile
        val relative = runGit(dir, "ls-files", "--full-name", file.name).trim()
        val older = runCatching { runGit(dir, "show", "${options.baseBranch}:$relative") }.getOrNull()
        if (relative.isEmpty() || older == null) {
            logger.log("${file.path} is new: nothing to compare with")
            return 0
        }
        val olderFile = File.createTempFile("older", ".${file.extension}").apply { writeText(older); deleteOnExit() }
        val results = compare(parseContractFileToFeature(olderFile), parseContractFileToFeature(file))
        val hooks = application.loadServices<BackwardCompatibilityCheckHook>()
        if (results.success()) {
            logger.log("(COMPATIBLE) The spec is backward compatible with the one in ${options.baseBranch}")
            return 0
        }
        logger.log(results.distinctReport())
        val verdict = hooks.firstOrNull()?.let { hook ->
            val processed = BackwardCompatibilityCheckBaseCommand.ProcessedSpec(file.path,
                results, runCatching { hook.check(results, "", file.path) }.getOrElse { logger.log(it, "Compatibility check hook failed"); CompatibilityResult.UNKNOWN to emptyList() })
            hook.failedVerdictAndMessage(processed, options.strictMode).also { logger.log(it.second) }.first
        } ?: CompatibilityResult.FAILED.also { logger.log("(INCOMPATIBLE) The spec has breaking changes") }
        return if (verdict == CompatibilityResult.PASSED) 0 else 1
    }

    private fun runGit(dir: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(false).start()
        val out = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IllegalStateException("git ${args.joinToString(" ")} failed")
        return out
    }
}
