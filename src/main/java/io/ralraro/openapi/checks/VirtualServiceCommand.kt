/*
 * Picocli command that starts a stateful virtual service and keeps the process alive until JVM
 * shutdown. run validates the spec and log paths and registers a shutdown hook. Then startService
 * loads stubs, lets Ralraro config override the hidden options, starts a MultiSpecStubServer and
 * blocks on a one-count latch. The hook releases that latch before stopping the server.
 */
package io.ralraro.openapi.checks

import application.StubLoaderEngine
import io.ralraro.core.Configuration
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.core.utilities.exitIfAnyDoNotExist
import io.ralraro.license.core.cli.Category
import io.ralraro.openapi.util.loadRalraroConfig
import io.ralraro.openapi.cache.MultiSpecStubServer
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@CommandLine.Command(
    name = "virtual-service",
    mixinStandardHelpOptions = true,
    description = ["Start a stateful virtual service with contract"],
)
@Category("OpenAPI")
class VirtualServiceCommand(
    private val stubLoader: StubLoaderEngine = StubLoaderEngine(),
    private var virtualService: MultiSpecStubServer? = null
): Callable<Any?> {

    @CommandLine.Option(
        names = ["--host"],
        required = false,
        defaultValue = "0.0.0.0",
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Host for the virtual service"],
        hidden = true
    )
    var host: String = "0.0.0.0"

    @CommandLine.Option(
        names = ["--port"],
        required = false,
        defaultValue = "9000",
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Port for the virtual service"],
        hidden = true
    )
    var port: Int = 0

    @CommandLine.Option(
        names = ["--examples"],
        required = false,
        description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Directories containing JSON examples"],
        hidden = true
    )
    var examples: List<String> = mutableListOf()

    @CommandLine.Option(names = ["--spec-file"], required = false, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Paths to OpenAPI specs"], hidden = true)
    var specFiles: List<String> = mutableListOf()

    @CommandLine.Option(names = ["--specs-dir"], required = false, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Path to the directory containing OpenAPI specs"], hidden = true)
    var specsDir: File? = null

    @CommandLine.Option(names = ["--logs-dir"], required = false, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Directory where logs will be stored"], hidden = true)
    var logsDir: File? = null

    @CommandLine.Option(names = ["--log-mode"], required = false, defaultValue = "ALL", description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Log mode for the virtual service. Valid values: \${COMPLETION-CANDIDATES}"], hidden = true)
    var logMode: VSLogMode = VSLogMode.ALL

    /**
     * Released only by shutdownService; startService waits on it, which keeps call from returning
     * while the server runs.
     */
    private val shutdownLatch = CountDownLatch(1)

    fun run() {
        // Order matters: the shutdown hook is added during validation, before startService blocks
        // on the latch that only the hook releases.
        validateDirectories()
        startService()
    }

    private fun validateDirectories() {
        // Without a specs directory, each individual spec path, from --spec-file or else the
        // config file, is checked; with one, only the directory itself is checked.
        if (specsDir == null) {
            exitIfAnyDoNotExist("The following specifications do not exist", resolveSpecPaths())
        } else {
            val dir = specsDir!!
            exitIfAnyDoNotExist("The following specification directory does not exist", listOf(dir.canonicalFile.absolutePath))
        }

        val logsDir = logsDir
        if (logsDir != null) {
            exitIfAnyDoNotExist("The provided log directory does not exist", listOf(logsDir.canonicalFile.absolutePath))
        }

        // Runs at JVM shutdown, e.g. on Ctrl + C; any failure while stopping is swallowed and only
        // the hook thread's interrupt flag is set.
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                try {
                    shutdownService()
                } catch (ignored: Throwable) {
                    currentThread().interrupt()
                }
            }
        })
    }

    private fun resolveSpecPaths(): List<String> {
        // With no --spec-file values, the paths come from the stub contract sources listed in the
        // config file at Configuration.configFilePath.
        if (specFiles.isEmpty()) {
            val contractSources = contractStubPaths(Configuration.configFilePath)
            return contractSources.map { it.path }
        }

        return specFiles
    }

    private fun loadContractPaths(): List<ContractPathData> {
        // An existing config file takes precedence, so its stubContracts sources are used and
        // --spec-file is ignored here; otherwise each spec file is wrapped on its own.
        return if (File(Configuration.configFilePath).exists()) {
            contractFilePathsFrom(Configuration.configFilePath, ".ralraro") { source -> source.stubContracts }
        } else {
            specFiles.map { ContractPathData("", it) }
        }
    }

    private fun startService() {
        val config = loadRalraroConfig()
        // Stubs are loaded under the command-line log mode, not the config one resolved below; a
        // load failure or a set specsDir both yield an empty list.
        val stubs = withLogMode(logMode) { loadStubsSafely(this) } ?: emptyList()
        // For host, port and log mode, a non-null config value wins over the option, e.g. a
        // virtualServicePort of 8080 overrides --port 9000.
        val host = config.virtualServiceHost ?: host
        val port = config.virtualServicePort ?: port
        val logMode = config.virtualServiceLogMode ?: logMode

        virtualService = MultiSpecStubServer(
            host = host,
            port = port,
            specFeatureStubs = stubs,
            contractDirectory = config.virtualServiceSpecsDirPath?.let(::File) ?: specsDir,
            specPaths = config.virtualServiceSpecs ?: specFiles,
            logDirectory = config.virtualServiceLogsDirPath?.let(::File) ?: logsDir,
            logMode = logMode
        ).apply { start() }

        withLogMode(logMode) {
           logServiceRunning(host, port)
        }

        shutdownLatch.await()
    }

    private fun shutdownService() {
        shutdownLatch.countDown()

        logger.log("Shutting down the virtual service..")
        virtualService?.stop()
        logger.log("The virtual service is shut down.")
    }

    override fun call() {
        run()
    }

    companion object {
        /**
         * Disables info logging for any mode other than ALL while block runs and re-enables it in
         * finally, so logging is on afterwards whatever its earlier state and whether or not block
         * throws.
         */
        fun <T> withLogMode(mode: VSLogMode, block: () -> T): T {
            if (mode != VSLogMode.ALL) logger.disableInfoLogging()
            try {
                return block()
            } finally {
                logger.enableInfoLogging()
            }
        }

        /**
         * Returns null, and so an empty stub list in startService, when loading throws (the error
         * is printed) or when specsDir is set, in which case the loaded stubs are dropped.
         */
        private fun loadStubsSafely(command: VirtualServiceCommand) = try {
            val stubs = command.stubLoader.loadStubs(command.loadContractPaths(), command.examples, Configuration.configFilePath, false)
            if (command.specsDir == null) stubs else null
        } catch (throwable: Throwable) {
            consoleLog(throwable, "Error while loading stubs for the server")
            null
        }

        private fun logServiceRunning(host: String, port: Int) {
            logger.log("Virtual service is running on ${consolePrintableURL(host, port)}. Ctrl + C to stop.")
        }
    }
}
