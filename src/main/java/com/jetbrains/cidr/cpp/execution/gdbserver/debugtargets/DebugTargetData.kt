/*
 * Immutable value for one debug target's settings, including binary, GDB server flag, connection
 * mode and scripts. The live-watches script defaults to null.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.execution.gdbserver.ConnectionMode
import java.io.File

data class DebugTargetData(
  @NlsSafe val name: String,
  val debugTargetUniqueId: Int,
  val binaryFile: File,
  val gdbServerEnabled: Boolean,
  val connectionMode: ConnectionMode,
  val connectionScript: List<String>,
  val liveWatchesConnectionScript: List<String>? = null)
