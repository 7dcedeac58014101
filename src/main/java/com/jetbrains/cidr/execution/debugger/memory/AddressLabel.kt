package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.ui.components.JBLabel

/**
 * Shows the address the go-to-address input went to.
 */
class AddressLabel : JBLabel() {
  fun showAddress(address: Address) {
    text = address.toString()
  }

  fun clear() {
    text = ""
  }
}
