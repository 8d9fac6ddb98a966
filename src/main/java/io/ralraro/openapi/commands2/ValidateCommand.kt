/*
 * Picocli validate command that wraps the examples Validate command with competing-example
 * detection. call registers a StaticExampleCombiner on the afterLoadingStaticExamples hook, runs
 * the wrapped validation, then removes the combiner and returns the wrapped exit code. The mode
 * chosen by --competing-example-detection decides whether the combiner is strict, and STRICT is
 * the default.
 */
package io.ralraro.openapi.commands2

import application.ExamplesCommand
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.openapi.competing.StaticExampleCombiner
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples against the contract, identify competing examples"],
)
class ValidateCommand(@field:CommandLine.Mixin @JvmField var validateCommand: ExamplesCommand.Validate = ExamplesCommand.Validate()) :
    Callable<Int> {
    @CommandLine.Option(
        names = ["--competing-example-detection"],
        description = ["Whether to exit with error or show warning on detecting competing examples. Options: STRICT, LENIENT"],
        converter = [CompetingDetectionModeConverter::class],
        defaultValue = "STRICT"
    )
    val competingDetectionMode: CompetingDetectionMode = CompetingDetectionMode.STRICT

    /**
     * Each mode pairs strictness with a severity label: STRICT gives true and ERROR, LENIENT gives
     * false and WARNING.
     */
    enum class CompetingDetectionMode {
        STRICT {
            override fun isStrict(): Boolean = true
            override fun getSeverity(): String = "ERROR"
        },  LENIENT {
            override fun isStrict(): Boolean = false
            override fun getSeverity(): String = "WARNING"
        };

        abstract fun isStrict(): Boolean
        abstract fun getSeverity(): String
    }

    class CompetingDetectionModeConverter : CommandLine.ITypeConverter<CompetingDetectionMode> {
        override fun convert(value: String): CompetingDetectionMode {
            return parse(value)
        }

        fun parse(value: String): CompetingDetectionMode {
            // Matches names ignoring case, so "lenient" gives LENIENT; any other value throws with
            // the accepted names listed.
            return CompetingDetectionMode.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: throw IllegalArgumentException("Invalid value: $value. Expected one of: ${CompetingDetectionMode.entries.joinToString(", ")}")
        }
    }

    override fun call(): Int {
        val combiner = StaticExampleCombiner(competingDetectionMode.isStrict())
        LifecycleHooks.afterLoadingStaticExamples.register(combiner)
        val exitCode = validateCommand.call()
        // Removing the combiner after the run keeps it from acting on later static-example loads
        // in the same process.
        LifecycleHooks.afterLoadingStaticExamples.remove(combiner)
        return exitCode
    }
}
