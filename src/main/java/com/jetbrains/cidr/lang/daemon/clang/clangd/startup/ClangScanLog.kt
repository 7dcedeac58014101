package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.openapi.diagnostic.Logger

/**
 * The log the project scan (startup activity and scan events) writes to.
 */
object ClangScanLog {
  @JvmField
  val LOG: Logger = Logger.getInstance("#com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan")
}
