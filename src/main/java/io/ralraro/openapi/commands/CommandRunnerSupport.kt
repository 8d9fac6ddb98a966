package io.ralraro.openapi.commands

/** Marks the project's runners, through which the core commands run. */
interface CommandRunnerSupport
