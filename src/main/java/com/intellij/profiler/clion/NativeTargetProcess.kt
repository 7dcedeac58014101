/*
 * Describes a native process to attach to by pid and display name, built either directly or from a
 * ProcessInfo.
 */
package com.intellij.profiler.clion

import com.intellij.execution.process.ProcessInfo
import com.intellij.profiler.api.AttachableTargetProcess

data class NativeTargetProcess(
  override val pid: Int,
  override val prettyHumanReadableNameWithoutPid: String
) : AttachableTargetProcess {
  constructor(process: ProcessInfo) : this(process.pid, process.executableDisplayName)
}
