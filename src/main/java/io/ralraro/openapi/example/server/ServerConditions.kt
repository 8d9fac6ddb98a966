package io.ralraro.openapi.example.server

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall

/** The examples server's JSON mapper: Kotlin classes, unknown properties ignored. */
internal val ObjectMapperConfig: ObjectMapper.() -> Unit = {
    registerKotlinModule()
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
}

/** Responses to range requests are sent as they are, so that their byte ranges stay right. */
internal val GzipContentCondition: ApplicationCall.(OutgoingContent) -> Boolean = { request.headers[HttpHeaders.Range] == null }

internal val DeflateContentCondition: ApplicationCall.(OutgoingContent) -> Boolean = { request.headers[HttpHeaders.Range] == null }
