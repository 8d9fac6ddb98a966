package io.ralraro.openapi.internal.application.vs.dto

/** The body of a request that registers a directory of specs with the virtual service. */
data class SpecDirectoryRegistrationRequest(val specsDir: String)

/** The registered directory and the spec ids now served from it. */
data class SpecDirectoryRegistration(val specsDir: String, val specIds: List<String>)
