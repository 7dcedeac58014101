package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.ui.BaseComboItem

class CustomDebuggerItem(val provider: CLionToolchainDebuggerProvider) : BaseComboItem(provider) {
  /**
   * The combo box shows the provider's description as its label.
   */
  override fun toString() = provider.description
}
