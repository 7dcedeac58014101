/*
 * Exposes the DAP profile icons at 16x16 and 24x24 as singleton fields; @JvmField makes them plain
 * static fields for Java callers.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * The icons of the DAP debugger profiles.
 */
object CidrDebuggerDapIcons {
  @JvmField
  val Microsoft_16x16: Icon = IconLoader.getIcon("/icons/dap/microsoft_16x16.svg", CidrDebuggerDapIcons::class.java)

  @JvmField
  val Microsoft_24x24: Icon = IconLoader.getIcon("/icons/dap/microsoft_24x24.svg", CidrDebuggerDapIcons::class.java)
}
