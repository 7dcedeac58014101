package com.jetbrains.cidr.cpp.external.system

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of linking and opening external-system projects.
 */
object CLionExternalLog {
  @JvmField
  val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.cpp.external.system")
}
