// Stand-in for the core CLI: the core subcommands (test, stub, validate, examples, backward-compatibility-check).
// Each runs through the project's runner for it, found with ServiceLoader.
package application

import application.backwardCompatibility.BackwardCompatibilityCheckCommandV2
import application.validate.ValidateCommand
import io.ralraro.core.RalraroConfig
import io.ralraro.enterprise.runner.*
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.StubInitializer
import io.ralraro.test.RalraroContractTestRunner
import io.ralraro.test.TestResultRecord
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import picocli.CommandLine
import java.io.PrintWriter
import java.util.ServiceLoader
import java.util.concurrent.Callable

inline fun <reified T> loadServices(): List<T> = ServiceLoader.load(T::class.java).toList()

object RalraroCoreSubcommands {
    fun subcommands(): List<Any> = listOf(
        TestCommand { loadServices<ContractTestCommandRunner>().firstOrNull()?.getTestRunner() },
        loadServices<StubCommandRunner>().firstOrNull()?.getMockRunner() ?: StubCommand(),
        ValidateCommand(runner = loadServices<ValidateCommandRunner>().firstOrNull()),
        BackwardCompatibilityCheckCommandV2(runner = loadServices<CommandRunner>().firstOrNull()),
        ExamplesCommand()
    )
}

@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Run contract tests generated from the spec's examples"])
class TestCommand(private val testRunner: () -> RalraroContractTestRunner? = { null }) : Callable<Int> {
    @CommandLine.Parameters(description = ["Spec files"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--testBaseURL"], description = ["The base URL of the service under test"], defaultValue = "http://localhost:9000")
    var testBaseURL: String = "http://localhost:9000"

    override fun call(): Int {
        io.ralraro.core.utilities.exitIfAnyDoNotExist("The following specifications do not exist", contractPaths)
        System.setProperty("testBaseURL", testBaseURL)
        System.setProperty("contractPaths", contractPaths.joinToString(","))
        val runner = testRunner() ?: return 1
        val listener = SummaryGeneratingListener()
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(runner.javaClass)).build(), listener)
        (runner as? io.ralraro.test.RalraroContractTest)?.generateReports()
        listener.summary.printTo(PrintWriter(System.out))
        listener.summary.printFailuresTo(PrintWriter(System.out), 5)
        return if (listener.summary.totalFailureCount == 0L && listener.summary.testsSucceededCount > 0) 0 else 1
    }
}

@CommandLine.Command(name = "stub", mixinStandardHelpOptions = true, description = ["Start a stub server that serves the spec's examples"])
class StubCommand : Callable<Int>, RalraroMockRunner {
    @CommandLine.Parameters(description = ["Spec files"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--host"], defaultValue = "localhost")
    var host: String = "localhost"

    @CommandLine.Option(names = ["--port"], defaultValue = "9000")
    var port: Int = 9000

    @CommandLine.Option(names = ["--examples"], split = ",", description = ["Directories of example files"])
    var examples: List<String> = emptyList()

    override var requestHandlers: List<RequestHandler> = emptyList()
    private var httpStub: HttpStub? = null

    override fun ctrfTestResultRecords(): List<TestResultRecord> = httpStub?.records?.toList().orEmpty()

    override fun call(): Int {
        io.ralraro.core.utilities.exitIfAnyDoNotExist("The following specifications do not exist", contractPaths)
        val loaded = StubLoaderEngine().loadStubs(contractPaths.map { ContractPathData("", it) }, examples, io.ralraro.core.configFilePath, false)
        val stub = HttpStub(loaded.map { it.first }, loaded.flatMap { it.second }, host, port, requestHandlers.toMutableList())
        httpStub = stub
        val config: RalraroConfig = loadRalraroConfigIfAvailableElseDefault()
        loadServices<StubInitializer>().forEach { it.initialize(config, stub) }
        println("Stub server is running on ${stub.endPoint}. Ctrl + C to stop.")
        Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
        return stub.awaitTermination()
    }
}
