/*
 * Runs an embedded Netty HTTP stub server that serves several contract specs at once, each backed
 * by a VirtualService held in a map keyed by the spec file's base name. At construction the
 * pre-loaded feature/stub pairs become one fallback service and the Ktor environment is built.
 * start() then finds spec files under the contract directory, maps the explicitly given spec paths
 * onto the fallback service, creates per-spec log files, registers everything, starts Netty
 * without blocking and begins watching files. Watcher events reload the affected spec and update
 * its service in place, and a route lets callers register another directory of specs while
 * running. Most steps run inside VirtualServiceCommand.withLogMode.
 */
package io.ralraro.openapi.cache

import application.StubLoaderEngine
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ktor.http.HttpMethod
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngineEnvironmentBuilder
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.cors.CORSConfig
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.core.config.LoggingConfiguration.Companion.LoggingFromOpts
import io.ralraro.core.isContractFile
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.LogDirectory
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.TextFilePrinter
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.log.newLogger
import io.ralraro.core.route.modules.HealthCheckModule
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.internal.application.vs.dto.SpecDirectoryRegistration
import io.ralraro.openapi.internal.application.vs.registerSpecDirectoryRoute
import io.ralraro.openapi.util.CRLF
import io.ralraro.openapi.checks.FileWatcher
import io.ralraro.openapi.checks.HttpMethodCheck
import io.ralraro.openapi.checks.PostResponseIdCheck
import io.ralraro.openapi.checks.ScenarioCheck
import io.ralraro.openapi.checks.VirtualServiceCommand
import io.ralraro.stub.ContractStub
import io.ralraro.stub.badRequest
import io.ralraro.stub.endPointFromHostAndPort
import io.ralraro.stub.respondToKtorHttpResponse
import io.ralraro.test.LegacyHttpClient
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Stub server whose state is all in memory; host and port feed both the Netty connector and the
 * client, and shutdownTimeout is used in milliseconds by stop().
 */
class MultiSpecStubServer(
    host: String = "127.0.0.1",
    port: Int = 9000,
    private val specFeatureStubs: List<Pair<Feature, List<ScenarioStub>>> = emptyList(),
    internal val contractDirectory: File? = null,
    private val specPaths: List<String> = emptyList(),
    private val logDirectory: File? = null,
    internal val logMode: VirtualServiceConfiguration.VSLogMode,
    private val configPath: String = Configuration.configFilePath,
    private val shutdownTimeout: Long = 2000,
) : ContractStub {
    private val stubLoader = StubLoaderEngine()
    /**
     * Replaced on every watchSpecFiles call, with the previous watcher stopped first, so at most
     * one watcher from this server is active.
     */
    private var fileWatcher: FileWatcher? = null

    /**
     * Keyed by base file name, not by full path, so two specs with the same file name in different
     * directories share one slot and the later registration replaces the earlier one.
     */
    internal val virtualServices = ConcurrentHashMap<String, VirtualService>()
    /**
     * One LogStrategy per spec id, created lazily by loggerFor; "vs" is the id used for the
     * server's own log.
     */
    private val loggers = ConcurrentHashMap<String, LogStrategy>()

    /**
     * Validates and logs the constructor's stubs, then merges all their features and stubs into
     * one service; any exception here yields an empty service instead of failing construction.
     */
    internal val fallbackService = runCatching {
        specFeatureStubs.formatSpecErrors()
        specFeatureStubs.logStubSummary()
        val features = specFeatureStubs.map { it.first }
        val stubs = specFeatureStubs.flatMap { it.second }
        VirtualService(features, stubs, configPath)
    }.getOrElse { createEmptyService() }


    /**
     * Only builds the environment; the module inside it, including routes and the connector, is
     * applied when the engine starts.
     */
    private val environment = applicationEngineEnvironment {
        configureEnvironment(this@MultiSpecStubServer, host, port, this)
    }
    /**
     * Netty engine created eagerly but not started until startServer calls start(wait = false).
     */
    private val server = embeddedServer(Netty, environment) {
        configureNetty(this)
    }

    /**
     * Client aimed at this server's own host and port, exposed through the ContractStub interface.
     */
    private val legacyClient = LegacyHttpClient(endPointFromHostAndPort(host, port, null))

    override val client: LegacyHttpClient
        get() = legacyClient

    override fun close() {}

    override fun setExpectation(json: String) {}

    /**
     * Returns whatever watchFiles returns, or null when no watcher could start.
     */
    fun start() = VirtualServiceCommand.withLogMode(logMode) { startServer(this@MultiSpecStubServer) }

    /**
     * Stops the watcher first so no reload runs against a server that is shutting down; both the
     * grace period and the hard timeout use shutdownTimeout.
     */
    fun stop() {
        fileWatcher?.stop()
        server.stop(shutdownTimeout, shutdownTimeout)
    }

    private fun createLogFiles(specIds: Set<String>) {
        VirtualServiceCommand.withLogMode(logMode) { createSpecLogFiles(this@MultiSpecStubServer, specIds) }
    }

    /**
     * Each full spec id is reduced to its base name; for example "/specs/a/orders.yaml" is stored
     * as "orders.yaml".
     */
    private fun registerServices(entries: Map<String, VirtualService>) {
        entries.forEach { (specId, service) -> virtualServices[baseNameOf(specId)] = service }
    }

    /**
     * Each spec file found under the contract directory gets its own service built from that file
     * alone; without a contract directory nothing is found.
     */
    private fun discoverContractServices(): Map<String, VirtualService> {
        val root = contractDirectory ?: return emptyMap()
        val entries = mutableMapOf<String, VirtualService>()
        root.walkTopDown()
            .filter { it.isSpecFile() }
            .forEach { specFile ->
                val specId = specFile.canonicalFile.absolutePath
                entries[specId] = createService(specId, configPath)
            }
        return entries
    }

    /**
     * Spec paths from the pre-loaded features plus the explicit specPaths, all canonicalised and
     * de-duplicated, each pointing at the same fallbackService instance. Because they share that
     * instance, an update made through any one of their names changes what all of them serve.
     */
    private fun collectServiceEntries(): Map<String, VirtualService> {
        val specIds = specFeatureStubs.collectSpecFilePaths() +
            specPaths.map { File(it).canonicalFile.absolutePath }
        return specIds.toSet().associate { File(it).canonicalFile.absolutePath to fallbackService }
    }

    private fun createEmptyService(): VirtualService =
        VirtualService(emptyList(), emptyList())

    /**
     * Never throws: a failure while loading or building is logged and replaced by an empty
     * service, so the spec still gets a slot that answers requests.
     */
    private fun createService(specPath: String, configPath: String): VirtualService =
        runCatching {
            val (features, stubs) = loadServiceStubs(specPath)
            VirtualService(features, stubs, configPath)
        }.getOrElse { error -> VirtualServiceCommand.withLogMode(logMode) { logServiceCreationFailure(error, specPath) }; createEmptyService() }

    /**
     * loadStubsForSpec already catches loader errors and returns empty lists, so failures reaching
     * createService come from building the VirtualService.
     */
    private fun loadServiceStubs(specPath: String): Pair<List<Feature>, List<ScenarioStub>> =
        VirtualServiceCommand.withLogMode(logMode) { loadStubsForSpec(this@MultiSpecStubServer, specPath) }

    /**
     * Each feature adds its path and, when present, its specification path, both made absolute;
     * the Set drops any that repeat.
     */
    private fun List<Pair<Feature, List<ScenarioStub>>>.collectSpecFilePaths(): Set<String> = this
        .map { it.first }
        .flatMap { feature ->
            listOfNotNull(
                File(feature.path).absolutePath,
                feature.specification?.let { File(it).absolutePath },
            )
        }
        .toSet()

    private fun List<Pair<Feature, List<ScenarioStub>>>.logStubSummary() {
        VirtualServiceCommand.withLogMode(logMode) { logExamples(this@logStubSummary) }
    }

    /**
     * Logs external examples by file path, or an empty string when a stub has none, and inline
     * examples by name from each feature's stubsFromExamples map.
     */
    private fun logExamples(servicesToCreate: List<Pair<Feature, List<ScenarioStub>>>) {
        val externalExamples = servicesToCreate.flatMap { it.second }
        val features = servicesToCreate.map { it.first }

        logger.log(CRLF + "External examples:")
        if (externalExamples.isEmpty()) {
            logger.log("  No external examples found.")
        } else {
            logger.log("  Injecting the following external examples into the stub server's state:")
            externalExamples.forEach { stubData -> logger.log("  ${stubData.filePath.orEmpty()}") }
        }

        logger.log(CRLF + "Inline examples:")
        // The inline section is reported empty only when no feature has any inline example.
        val hasInlineExamples = features.any { it.stubsFromExamples.isNotEmpty() }
        if (!hasInlineExamples) {
            logger.log("  No inline examples found.")
        } else {
            logger.log("  Injecting the following inline examples into the stub server's state:")
            features.forEach { feature ->
                feature.stubsFromExamples.keys.forEach { exampleName ->
                    logger.log("  $exampleName")
                }
            }
        }
    }

    /**
     * computeIfAbsent creates a logger at most once per spec id even under concurrent calls.
     */
    internal fun loggerFor(specId: String): LogStrategy =
        loggers.computeIfAbsent(specId) { createLogger(this, specId, it) }

    /**
     * Points the shared logger at the server's own "vs" logger; startServer and restartForPath
     * call this before they log.
     */
    internal fun initLogger() {
        logger = loggerFor("vs")
    }

    /**
     * Throws IllegalArgumentException when the canonical path is not a directory. Every spec file
     * below it gets its own service; the result carries the directory path and the base names
     * under which the services were registered.
     */
    internal fun registerSpecDirectory(specsDir: String): SpecDirectoryRegistration {
        val dir = File(specsDir).canonicalFile
        if (!dir.isDirectory) throw IllegalArgumentException("specsDir '$specsDir' is not a directory")
        val entries = dir.walkTopDown().filter { it.isSpecFile() }.associate { it.absolutePath to createService(it.absolutePath, configPath) }
        registerServices(entries)
        return SpecDirectoryRegistration(dir.path, entries.keys.map(::baseNameOf))
    }

    private fun baseNameOf(specId: String): String = File(specId).name

    /**
     * Updates the existing service in place, so routes and any reference to it keep working; when
     * no service is registered under the base name, the update is skipped but success is still
     * logged.
     */
    private fun restartService(specId: String) {
        logger.log("Restarting the virtual service for '$specId'..")
        val service = virtualServices[baseNameOf(specId)]

        runCatching {
            val (features, stubs) = loadServiceStubs(specId)
            service?.update(features, stubs)
        }.onSuccess {
            VirtualServiceCommand.withLogMode(logMode) { logServiceRestarted(specId) }
        }.onFailure { error ->
            VirtualServiceCommand.withLogMode(logMode) { logRestartFailure(error, specId) }
            // A failed reload empties the service rather than leaving the old stubs in place.
            service?.update(emptyList(), emptyList())
        }
    }

    /**
     * specIds are full canonical paths; they decide which directories are watched and which
     * changes count as known files.
     */
    private fun watchFiles(specIds: Set<String>) =
        VirtualServiceCommand.withLogMode(logMode) { watchSpecFiles(specIds, this@MultiSpecStubServer) }

    /**
     * Callback for each path the FileWatcher reports.
     */
    private fun onFileChanged(path: Path, watchedFiles: Set<String>) {
        VirtualServiceCommand.withLogMode(logMode) { restartForPath(this@MultiSpecStubServer, path, watchedFiles) }
    }

    // Sends a 400 response when the spec id is missing or unknown; returns true if a response was sent.
    internal suspend fun PipelineContext<Unit, ApplicationCall>.handleSpecIdRequest(
        specId: String,
        logMessage: HttpLogMessage,
    ): Boolean {
        // A blank spec id is an error only when a contract directory is in use. For example, with
        // a contract directory and specId "", the caller gets a 400 asking for the header; with no
        // contract directory, "" falls through and false is returned.
        if (contractDirectory != null && specId.isBlank()) {
            val emptySpecIdResponse = badRequest(
                "Missing required 'X-Ralraro-Spec-Id' header in the request. Please include a valid spec ID to identify which specification to use for this request."
            )
            logMessage.addResponseWithCurrentTime(emptySpecIdResponse)
            respondToKtorHttpResponse(context, emptySpecIdResponse)
            return true
        }

        // Compared against base-name keys, so "orders.yaml" matches a registered
        // "/specs/orders.yaml", but a full path does not.
        if (specId.isNotBlank() && !virtualServices.containsKey(specId)) {
            val notFoundResponse = badRequest(
                "Could not find a request handler for the specId '$specId'"
            )
            logMessage.addResponseWithCurrentTime(notFoundResponse)
            respondToKtorHttpResponse(context, notFoundResponse)
            return true
        }

        return false
    }

    companion object {
        /**
         * Checks run on every scenario of every feature; each one returns a message when it finds
         * a problem and null otherwise.
         */
        private val stubProcessors: List<ScenarioCheck> = listOf(
            HttpMethodCheck(),
            PostResponseIdCheck(),
        )

        /**
         * Returns null when no check fires; otherwise joins the messages with CRLF, for example
         * two errors give one message of header plus two lines, prints it to the console and
         * returns it.
         */
        fun List<Pair<Feature, List<ScenarioStub>>>.formatSpecErrors(): String? {
            val errors = this.map { it.first }
                .flatMap { it.scenarios }
                .flatMap { scenario -> stubProcessors.mapNotNull { check -> check.check(scenario) } }

            if (errors.isEmpty()) return null

            val formatted = errors.joinToString(CRLF)
            val message = "$CRLF${CRLF}The following errors were found in the specifications:$CRLF$formatted"
            consoleLog(Exception(message))
            return message
        }

        private fun configureEnvironment(
            stubServer: MultiSpecStubServer,
            host: String,
            port: Int,
            builder: ApplicationEngineEnvironmentBuilder,
        ) {
            builder.module { configureApplication(builder, stubServer, host, port, this) }
        }

        /**
         * Order matters: DoubleReceive lets the request body be read more than once, and the
         * interceptor in the Call phase answers stub requests once routing is set up. The
         * connector is added while the module is applied, using the constructor's host and port.
         */
        private fun configureApplication(
            builder: ApplicationEngineEnvironmentBuilder,
            stubServer: MultiSpecStubServer,
            host: String,
            port: Int,
            application: Application,
        ) {
            application.install(DoubleReceive)
            application.install(ContentNegotiation) { configureContentNegotiation(this) }
            application.install(CORS) { configureCors(this) }
            application.routing { configureRoutes(stubServer, this) }
            application.intercept(ApplicationCallPipeline.ApplicationPhase.Call, StubRequestResponder(stubServer))
            HealthCheckModule.configureHealthCheckModule(application)
            builder.connectors.add(buildConnector(host, port))
        }

        private fun buildConnector(host: String, port: Int): EngineConnectorBuilder =
            EngineConnectorBuilder().apply {
                this.host = host
                this.port = port
            }

        /**
         * Sets the number of threads Netty uses to process calls.
         */
        private fun configureNetty(configuration: NettyApplicationEngine.Configuration) {
            configuration.callGroupSize = 20
        }

        /**
         * Unknown JSON properties are ignored on input and output is pretty-printed.
         */
        private fun configureMapper(mapper: ObjectMapper) {
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.enable(SerializationFeature.INDENT_OUTPUT)
        }

        private fun configureContentNegotiation(config: ContentNegotiationConfig) {
            config.jackson { configureMapper(this) }
        }

        /**
         * Accepts every header name so CORS never rejects a request because of its headers.
         */
        private fun allowAnyHeader(name: String): Boolean = true

        /**
         * Allows the listed methods from any origin with credentials and non-simple content types.
         */
        private fun configureCors(config: CORSConfig) {
            config.allowMethod(HttpMethod.Options)
            config.allowMethod(HttpMethod.Get)
            config.allowMethod(HttpMethod.Post)
            config.allowMethod(HttpMethod.Put)
            config.allowMethod(HttpMethod.Delete)
            config.allowMethod(HttpMethod.Patch)
            config.allowHeaders(::allowAnyHeader)
            config.allowCredentials = true
            config.allowNonSimpleContentTypes = true
            config.anyHost()
        }

        /**
         * Serves the bundled swagger-ui files at the root. Only without a contract directory is
         * /openapi.yaml exposed, holding the fallback service's spec contents read once while the
         * routes are set up.
         */
        private fun configureRoutes(stubServer: MultiSpecStubServer, routing: Routing) {
            routing.staticResources("/", "swagger-ui")
            if (stubServer.contractDirectory == null) {
                val contractContent = stubServer.fallbackService.specContents()
                routing.get("/openapi.yaml", SpecFileResponder(contractContent))
            }
            routing.registerSpecDirectoryRoute { specsDir -> stubServer.registerSpecDirectory(specsDir) }
        }

        /**
         * Order: logger, then services, then log files, then registration before the server
         * starts, so the first request already finds its spec. A failure to start Netty is printed
         * and rethrown, and file watching begins only after a successful start.
         */
        private fun startServer(stubServer: MultiSpecStubServer): Unit? {
            stubServer.initLogger()
            // On a key found by both sources, the entry on the right, pointing at the fallback
            // service, replaces the one from the contract directory.
            val serviceEntries = stubServer.discoverContractServices() + stubServer.collectServiceEntries()
            stubServer.createLogFiles(serviceEntries.keys)
            stubServer.registerServices(serviceEntries)
            runCatching { stubServer.server.start(wait = false) }
                .onFailure { consoleLog(it, "Error starting the server: ") }.getOrThrow()
            return stubServer.watchFiles(serviceEntries.keys)
        }

        /**
         * Does nothing when no log directory is set; a failure on one spec is printed and does not
         * stop the others.
         */
        private fun createSpecLogFiles(stubServer: MultiSpecStubServer, specIds: Set<String>) {
            val logDir = stubServer.logDirectory ?: return
            specIds.forEach { specId ->
                runCatching {
                    val logFile = logDir.resolve("${stubServer.baseNameOf(specId)}.log")
                    // Writes a placeholder line only for a new file, so existing logs are kept;
                    // the file name is the spec's base name plus ".log".
                    if (!logFile.exists()) logFile.appendText("Request-Response logs will be available here.")
                }.onFailure {
                    consoleLog(
                        it,
                        "Error creating log file for spec path '${specId}'. " +
                            "This may lead to issues in logging requests and responses for this spec.",
                    )
                }
            }
        }

        /**
         * Only regular files whose absolute path passes isContractFile count as specs.
         */
        private fun File.isSpecFile(): Boolean =
            isFile && isContractFile(absolutePath)

        /**
         * Without a contract directory the parent directory of each spec file is watched; with
         * one, only that directory, canonicalised, is watched.
         */
        private fun watchSpecFiles(watchedFiles: Set<String>, stubServer: MultiSpecStubServer): Unit? {
            logger.log("Watching for changes in the files:" + CRLF + watchedFiles.joinToString(CRLF))
            val watchedDirectories = if (stubServer.contractDirectory == null) {
                watchedFiles.map { File(it).canonicalFile.parentFile.path }
            } else {
                setOf(stubServer.contractDirectory.canonicalFile.path)
            }
            stubServer.fileWatcher?.stop()
            stubServer.fileWatcher = FileWatcher(watchedDirectories.toList())
            return stubServer.fileWatcher?.startWatching(false) { path -> stubServer.onFileChanged(path, watchedFiles) }
        }

        /**
         * Runs for each reported change. Non-contract files are ignored. A contract file not
         * watched so far is given a service and log file first, and then every accepted path goes
         * through restartService.
         */
        private fun restartForPath(stubServer: MultiSpecStubServer, path: Path, watchedFiles: Set<String>) {
            stubServer.initLogger()
            val specId = path.toFile().canonicalFile.absolutePath

            if (!isContractFile(specId)) {
                consoleLog("Skipping restart for '$specId' as it is not a valid contract file.")
                return
            }

            // watchedFiles is the set captured when watching started, so a new file is registered
            // again on each change and its service replaced before the restart reloads it.
            if (!watchedFiles.contains(specId)) {
                logger.log("Spec file '$specId' is not in the list of watched files. Registering the same...")
                stubServer.virtualServices[stubServer.baseNameOf(specId)] =
                    stubServer.createService(specId, stubServer.configPath)
                stubServer.createLogFiles(setOf(specId))
            }

            stubServer.restartService(specId)
        }

        private fun logRestartFailure(error: Throwable, specId: String) =
            consoleLog(
                error,
                "Virtual service restart failed for '$specId'. " +
                    "No requests could be served with proper responses until the relevant issue is fixed.",
            )

        private fun logServiceRestarted(specId: String) =
            consoleLog("Virtual service restarted for '$specId'")

        private fun logServiceCreationFailure(error: Throwable, specPath: String) =
            consoleLog(
                error,
                "Error while creating virtual service for the spec: " +
                    "$specPath. " +
                    "No requests could be served with proper responses until the relevant issue is fixed. " +
                    "Registering an empty virtual service.",
            )

        /**
         * Loads one spec with an empty spec id in its ContractPathData and no extra stub paths;
         * any loader error is printed and becomes an empty list. The result is checked and
         * summarised like the constructor's stubs, then split into its features and all their
         * stubs flattened.
         */
        private fun loadStubsForSpec(
            stubServer: MultiSpecStubServer,
            specPath: String,
        ): Pair<List<Feature>, List<ScenarioStub>> =
            (
                runCatching {
                    stubServer.stubLoader.loadStubs(
                        listOf(ContractPathData("", specPath)),
                        emptyList(),
                        stubServer.configPath,
                        false,
                    )
                }.onFailure { consoleLog(it, "Error while loading stubs for the spec: $specPath") }
                    .getOrNull()
                    ?: emptyList()
            ).also { featureStubs ->
                featureStubs.formatSpecErrors()
                with(stubServer) { featureStubs.logStubSummary() }
            }.let { stubs ->
                stubs.map { it.first } to stubs.flatMap { it.second }
            }

        /**
         * A file printer is added only when a log directory is set and the spec id is not blank;
         * the file is "<specId>.log" in that directory, otherwise logs go to the console only.
         */
        private fun createLogger(stubServer: MultiSpecStubServer, specId: String, specName: String): LogStrategy {
            val loggingFromOpts = LoggingFromOpts(isTestRun = false)
            return stubServer.logDirectory
                ?.takeIf { specId.isNotBlank() }
                ?.let {
                    val textFilePrinter = TextFilePrinter(LogDirectory(it, "$specId.log"))
                    newLogger(
                        listOf(ConsolePrinter, textFilePrinter),
                        LoggingConfiguration.from(loggingFromOpts),
                    )
                }
                ?: newLogger(
                    listOf(ConsolePrinter),
                    LoggingConfiguration.from(loggingFromOpts),
                )
        }
    }
}
