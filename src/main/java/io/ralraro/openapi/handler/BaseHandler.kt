/*
 * Base class for request handlers that share a ResourceStore which callers can swap; each subclass
 * implements handle to turn a matched request and its stub response into the response actually
 * returned.
 */
package io.ralraro.openapi.handler

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.openapi.cache.ResourceStore
import io.ralraro.stub.ResponseDetails

abstract class BaseHandler(private var store: ResourceStore) {

    protected fun getStore(): ResourceStore = store

    protected fun setStore(resourceStore: ResourceStore) {
        this.store = resourceStore
    }

    /**
     * Public counterpart of setStore, so code outside the hierarchy can point an existing handler
     * at a different store.
     */
    fun updateStore(resourceStore: ResourceStore) {
        store = resourceStore
    }

    abstract fun handle(
        request: HttpRequest,
        scenario: Scenario,
        response: HttpResponse,
        responseDetails: ResponseDetails,
        successResponse: ResponseDetails? = null,
        errorResponse: (String) -> HttpResponse = { HttpResponse.EMPTY }
    ): HttpResponse
}
