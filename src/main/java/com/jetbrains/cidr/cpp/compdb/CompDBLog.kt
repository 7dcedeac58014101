/*
 * Provides one shared logger, named after this package with a leading '#'.
 */
package com.jetbrains.cidr.cpp.compdb

import com.intellij.openapi.diagnostic.Logger

object CompDBLog {
  val LOG : Logger = Logger.getInstance("#" + this::class.java.`package`.name)
}
