/*
 * Writes each named inline stub of a contract to its own JSON file in the contract's first example
 * directory, and returns that directory with the files written. exportStubs parses the contract,
 * copies each stub under its inline name and hands it to exportStub, which creates the directory
 * on demand.
 */
package io.ralraro.openapi.examples3

import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import java.io.File

class InlineStubExporter(private val exampleModule: ExampleModule, private val flagsBased: Boolean = false) {
    fun exportStubs(file: File): Pair<File, List<File>> {
        val stubs = parseContractFileToFeature(file, flagsBased = flagsBased).inlineNamedStubs.map { it.stub.copy(name = it.name) }
        val dir = exampleModule.getFirstExampleDir(file)

        // A stub that fails to export is logged and left out of the result
        val files = stubs.mapNotNull {
            runCatching {
                // A license use is recorded before each write, so a licensing error drops only
                // that stub, as any other failure would.
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_EXPORTED, listOf(RalraroProtocol.HTTP), emptySet())
                exportStub(it, dir)
            }.getOrElse { e ->
                consoleLog(e)
                null
            }
        }

        return Pair(dir, files)
    }

    private fun exportStub(stub: ScenarioStub, dir: File): File {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val json = stub.toJSON()
        // The file name is the stub's inline name plus ".json", and writeText replaces any file
        // already there.
        val file = dir.resolve(stub.name + ".json")

        logger.log("Exporting inline ${stub.name} to ${file.relativeTo(dir).path}")
        file.writeText(json.toStringLiteral())

        return file
    }
}
