// Stand-in for the core CLI: loads specs and the examples that go with them.
package application

import io.ralraro.core.Feature
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import java.io.File

class StubLoaderEngine {
    /** Each spec with its examples: inline ones, and those in `<spec>_examples` and the given example directories. */
    fun loadStubs(contractPaths: List<ContractPathData>, dataDirPaths: List<String>, specmaticConfigPath: String, strictMode: Boolean): List<Pair<Feature, List<ScenarioStub>>> =
        contractPaths.map { contractPath ->
            val feature = parseContractFileToFeature(contractPath.path, strictMode = strictMode)
            val specFile = File(contractPath.path)
            val dirs = dataDirPaths.map(::File) + File(specFile.absoluteFile.parentFile, "${specFile.nameWithoutExtension}_examples")
            val stubs = dirs.filter { it.isDirectory }.flatMap { dir -> dir.walkTopDown().filter { it.isFile && it.extension == "json" }.toList() }
                .mapNotNull { file -> runCatching { ScenarioStub.readFromFile(file) }.getOrNull() }
                .filter { stub -> feature.scenarios.any { it.matches(stub.request, stub.response).isSuccess() } }
            feature to feature.inlineNamedStubs.map { it.stub } + stubs
        }
}
