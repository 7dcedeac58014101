/*
 * Hands the CMake tools checker held in the shared reference to the panel, then always ends the
 * coroutine by throwing CancellationException.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.cpp.toolchains.Checker
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class CMakeToolsCheckerRunner(private val panel: ToolchainPanel, private val cmakeToolsChecker: Ref.ObjectRef<CMakeToolsStateChecker>) {
  suspend fun run() : Nothing {
    panel.runCheckerWhenInitialized(cmakeToolsChecker.element as Checker<*>)
    throw CancellationException()
  }
}
