/*
 * Groups the command-line options for example generation that a command pulls in as a picocli
 * mixin; InteractiveCommand passes them straight to its server. Picocli writes each mutable field
 * after construction, and the initializers act as the defaults when an option is absent. The
 * filter default is read from Flags at construction, and the hidden name filters take their
 * defaults from environment variables.
 */
package io.ralraro.openapi.commands2

import io.ralraro.core.utilities.Flags
import picocli.CommandLine
import java.io.File

class FilterOptions {
    @CommandLine.Option(
        names = ["--filter"],
        required = false,
        description = [
            "\nFilter tests matching the specified filtering criteria\n\n" +
                    "You can filter tests based on the following keys:\n" +
                    "- `METHOD`: HTTP methods (e.g., GET, POST)\n" +
                    "- `PATH`: Request paths (e.g., /users, /product)\n" +
                    "- `STATUS`: HTTP response status codes (e.g., 200, 400)\n" +
                    "- `HEADERS`: Request headers (e.g., Accept, X-Request-ID)\n" +
                    "- `QUERY-PARAM`: Query parameters (e.g., status, productId)\n" +
                    "- `EXAMPLE-NAME`: Example name (e.g., create-product, active-status)\n\n" +
                    "To specify multiple values for the same filter, separate them with commas.\n" +
                    "For example, to filter by HTTP methods:\n" +
                    "--filter=\"METHOD='GET,POST'\"\n           "
        ]
    )
    /**
     * Reads the "filter" flag when the object is constructed, falling back to an empty string. An
     * explicit --filter then overwrites it.
     */
    var filter: String = Flags.getStringValue("filter") ?: ""

    /**
     * Accepts either spelling. Null means no contract file was given, and callers must handle that
     * case.
     */
    @CommandLine.Option(names = ["--contract-file", "--spec-file"], required = false, description = ["Contract file path", "Specification file path"])
    var contractFile: File? = null

    /**
     * Hidden from help output. Picocli resolves the default from the RALRARO_FILTER_NAME
     * environment variable.
     */
    @CommandLine.Option(names = ["--filter-name"], description = ["Use only APIs with this value in their name"], hidden = true, defaultValue = "\${env:RALRARO_FILTER_NAME}")
    var filterName: String = ""

    /**
     * Same arrangement as filterName, using RALRARO_FILTER_NOT_NAME.
     */
    @CommandLine.Option(names = ["--filter-not-name"], description = ["Use only APIs which do not have this value in their name"], hidden = true, defaultValue = "\${env:RALRARO_FILTER_NOT_NAME}")
    var filterNotName: String = ""

    @CommandLine.Option(names = ["--debug"], description = ["Debug logs"])
    var isDebug: Boolean = false

    /**
     * Optional; null when --dictionary is not passed.
     */
    @CommandLine.Option(names = ["--dictionary"], description = ["External Dictionary File Path"])
    var dictionary: File? = null

    /**
     * Null unless --testBaseURL is given.
     */
    @CommandLine.Option(names = ["--testBaseURL"], required = false, description = ["The baseURL of system to test"])
    var testBaseUrl: String? = null

    /**
     * When true, generated JSON request and response payloads keep only mandatory keys, as the
     * option text says.
     */
    @CommandLine.Option(names = ["--allow-only-mandatory-keys-in-payload"], required = false, description = ["Generate examples with only mandatory keys in the json request and response payloads"])
    var allowOnlyMandatoryKeys: Boolean = false

    /**
     * Controls whether the OpenAPI specification is parsed leniently.
     */
    @CommandLine.Option(names = ["--lenient"], required = false, description = ["Parse the OpenAPI Specification with leniency"])
    var isLenient: Boolean = false
}
