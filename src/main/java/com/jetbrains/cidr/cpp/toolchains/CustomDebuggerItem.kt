package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.ui.BaseComboItem

class CustomDebuggerItem(val debugger: CLionCustomDebugger) : BaseComboItem(debugger) {
  /**
   * The combo box shows the debugger's description as its label.
   */
  override fun toString() = debugger.description
}
