/*
 * Wraps a session id string in a file-private value type.
 */
package io.ralraro.openapi.example.server

/**
 * Being a data class, sessions compare equal when ids match.
 */
private data class RalraroSession(val id: String)
