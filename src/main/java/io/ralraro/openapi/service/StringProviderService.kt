/*
 * Implements StringProvider by passing each scalar pattern, resolver and path to a FakerService,
 * which is injectable or defaults to a new one.
 */
package io.ralraro.openapi.service

import io.ralraro.core.Resolver
import io.ralraro.core.StringProvider
import io.ralraro.core.pattern.ScalarType
import io.ralraro.openapi.faker.FakerService

class StringProviderService(private val fakerService: FakerService = FakerService()): StringProvider {
    override fun getFor(pattern: ScalarType, resolver: Resolver, path: List<String>): String? {
        // The faker's result, including null, is returned unchanged.
        return fakerService.getFor(pattern, resolver, path)
    }
}
