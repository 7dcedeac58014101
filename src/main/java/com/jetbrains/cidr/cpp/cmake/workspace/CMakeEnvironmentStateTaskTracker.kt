/*
 * Project-level service holding the environment-state task that most recently started running.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class CMakeEnvironmentStateTaskTracker {
  val task : AtomicReference<CMakeEnvironmentStateTask?> = AtomicReference()
}
