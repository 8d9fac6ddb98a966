/*
 * Picocli option holder for example-related commands, filled in by parsing. The two lateinit files
 * are required options, so reading them before parsing throws
 * UninitializedPropertyAccessException.
 */
package io.ralraro.openapi.commands2

import picocli.CommandLine
import java.io.File

class ExamplesOptions {
    @CommandLine.Option(
        names = ["--spec-file", "--contract-file"],
        required = true,
        description = ["Specification file path", "Contract file path"],
    )
    lateinit var specFile: File

    @CommandLine.Option(
        names = ["--overlay-file"],
        required = false,
        description = ["Overlay file path, defaults to <spec-file-name>_overlay.yaml"],
    )
    /**
     * Null unless --overlay-file is given, and code outside this class cannot reassign it.
     */
    var overlayFile: File? = null
        private set

    @CommandLine.Option(
        names = ["--examples-dir"],
        required = true,
        description = ["Examples directory Path, defaults to <spec-file-name>_examples"],
    )
    lateinit var examplesDir: File

    /**
     * Either of the two names sets this flag; it stays false when neither is given.
     */
    @CommandLine.Option(
        names = ["--allow-only-mandatory-keys-in-payload", "--only-mandatory-keys-in-payload"],
        required = false,
        description = ["Transform existing examples so that they contain only mandatory keys in payload"]
    )
    var allowOnlyMandatoryKeys = false

    @CommandLine.Option(names = ["--debug"], description = ["Debug Logs"])
    var debug = false

    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var lenient = false
}
