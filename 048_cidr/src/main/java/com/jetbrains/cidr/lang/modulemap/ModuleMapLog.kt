/*
 * Holds one logger named after this package, prefixed with "#".
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.diagnostic.Logger

object ModuleMapLog {
  @JvmField val LOG: Logger = Logger.getInstance(
    "#" + ModuleMapLog::class.java.getPackage().name
  )
}
