package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.project.Project

/**
 * Usage events of the native debugger. The events go to the debugger log; sending them on is the host's
 * statistics service's part.
 */
object CidrDebuggerUsagesCollector {
  @JvmStatic
  fun logHexdumpColumnsChanged(project: Project?, columnsCount: Int) {
    CidrDebuggerLog.LOG.debug("hexdump columns changed: $columnsCount")
  }

  @JvmStatic
  fun logProcessArchitecture(architecture: String?) {
    CidrDebuggerLog.LOG.debug("debugged process architecture: ${architecture ?: "unknown"}")
  }

  @JvmStatic
  fun logGotoAddressUsed(dataProvider: com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData.DataProvider<*>) {
    CidrDebuggerLog.LOG.debug("go to address used in ${dataProvider.javaClass.simpleName}")
  }

  @JvmStatic
  fun logCudaDetected(project: Project?) {
    CidrDebuggerLog.LOG.debug("CUDA debugger detected")
  }
}
