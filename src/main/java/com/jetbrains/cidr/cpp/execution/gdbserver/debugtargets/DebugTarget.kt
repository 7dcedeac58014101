/*
 * Describes a debug target that applies only to CLion run configurations. Subclasses supply an
 * icon and a rewrite of a CidrCommandLineState for an execution environment.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration
import com.jetbrains.cidr.execution.CidrCommandLineState
import javax.swing.Icon

abstract class DebugTarget(val id: String) {
  abstract val icon: Icon
  fun canRun(configuration: RunConfiguration) = configuration is CLionRunConfiguration<*, *>

  abstract fun modifyCommandLineState(state: CidrCommandLineState, env: ExecutionEnvironment): CidrCommandLineState
  /**
   * The name shown is the id itself.
   */
  val displayName: String get() = id
}
