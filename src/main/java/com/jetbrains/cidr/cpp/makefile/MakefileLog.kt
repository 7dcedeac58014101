/*
 * Holds one shared logger for the Makefile support package.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.diagnostic.Logger

object MakefileLog {
  @JvmField
  val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.cpp.makefile")
}
