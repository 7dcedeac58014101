package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Lets a support module set up a debug process (its commands, listeners and flags) when the process starts.
 */
interface CidrDebugProcessConfigurator {
  fun configure(process: CidrDebugProcess)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrDebugProcessConfigurator> = ExtensionPointName.create("cidr.debugger.debugProcessConfigurator")
  }
}
