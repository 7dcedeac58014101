/*
 * Failure results carry an optional cause, and the message of its root cause is added to the
 * message shown to the user.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.intellij.util.ExceptionUtil

open class Failure(message: String, val cause: Throwable? = null) : CompDBModelResult(message) {
  internal open val details: String?
    get() = cause?.let { ExceptionUtil.getRootCause(it) }?.message

  /**
   * With message "Bad" and details "x" this gives "Bad:\nx"; without details it gives just "Bad".
   */
  val description: String
    get() = "$message${details?.let { ":\n$it" } ?: ""}"
}
