/*
 * Shared constants and small helpers for OpenAPI output: index values, separators, section names
 * taken from the `BreadCrumb` parameter entries, and a display helper that defers to
 * `relativePath`.
 */
package io.ralraro.openapi.util

import io.ralraro.core.BreadCrumb

const val INDEX_ZERO = 0
const val INDEX_ONE = 1

/**
 * Platform-dependent, unlike the fixed `CRLF` below.
 */
val LINE_SEPARATOR: String = System.lineSeparator()
const val DOT = "."

const val REQUEST = "REQUEST"
const val BODY = "BODY"

val PARAM_HEADER = BreadCrumb.PARAM_HEADER
val PARAM_QUERY = BreadCrumb.PARAM_QUERY
val PARAM_PATH = BreadCrumb.PARAM_PATH

const val CRLF = "\r\n"

fun newLine(): String = System.lineSeparator()

fun headersSectionName(): String = PARAM_HEADER.value

fun queryParamsSectionName(): String = PARAM_QUERY.value

fun pathParamsSectionName(): String = PARAM_PATH.value

fun displayPath(path: String?): String = relativePath(path)
