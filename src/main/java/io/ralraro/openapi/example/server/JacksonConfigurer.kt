/*
 * Acts as a Ktor content-negotiation setup function that registers a Jackson converter, passing
 * ObjectMapperConfig as its mapper configuration block.
 */
package io.ralraro.openapi.example.server

import io.ktor.serialization.jackson.jackson
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig

internal object JacksonConfigurer : (ContentNegotiationConfig) -> Unit {
    override fun invoke(negotiationConfig: ContentNegotiationConfig) {
        negotiationConfig.jackson(block = ObjectMapperConfig)
    }
}
