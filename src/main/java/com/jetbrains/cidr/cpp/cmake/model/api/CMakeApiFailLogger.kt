package com.jetbrains.cidr.cpp.cmake.model.api

/**
 * Turns a failure met while reading the reply into a [CMakeApiException] whose message names where
 * it happened: the scopes pushed so far (the generation dir, then the reply file being read), outer
 * first. A logger made from a parent starts with the parent's scopes as they are at that moment and
 * keeps its own scopes apart, so readers running side by side don't mix their scopes.
 */
class CMakeApiFailLogger private constructor(initialScopes: List<String>) {
  private val scopes = ArrayList(initialScopes)

  constructor() : this(emptyList())

  constructor(parent: CMakeApiFailLogger) : this(synchronized(parent.scopes) { ArrayList(parent.scopes) })

  fun pushScope(scope: String) {
    synchronized(scopes) { scopes.add(scope) }
  }

  fun popScope() {
    synchronized(scopes) { if (scopes.isNotEmpty()) scopes.removeAt(scopes.size - 1) }
  }

  /**
   * Always throws; the type parameter lets a caller use it where a value is expected.
   */
  @Throws(CMakeApiException::class)
  fun <T> fail(reason: String): T = throw CMakeApiException(withScopes(reason))

  @Throws(CMakeApiException::class)
  fun <T> fail(cause: Throwable): T = throw CMakeApiException(withScopes(cause.localizedMessage ?: cause.toString()), cause)

  private fun withScopes(reason: String): String {
    val where = synchronized(scopes) { scopes.joinToString(" > ") }
    return if (where.isEmpty()) reason else "$reason (in $where)"
  }
}
