// Stand-in for the core library: command categories and the hook that adds a product's commands to the CLI.
package io.ralraro.license.core.cli

import picocli.CommandLine

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Category(val value: String)

interface CliConfigurer {
    fun subcommands(): Array<Any>
    fun configure(cmdLine: CommandLine) {
        subcommands().forEach { cmdLine.addSubcommand(it) }
    }
}
