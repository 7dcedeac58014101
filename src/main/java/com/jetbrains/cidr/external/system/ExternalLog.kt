package com.jetbrains.cidr.external.system

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of the external-system projects.
 */
object ExternalLog {
  @JvmField
  val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.external.system")
}
