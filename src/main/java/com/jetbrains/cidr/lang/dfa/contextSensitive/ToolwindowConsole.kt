package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow.RMLLogPanel
import com.jetbrains.sourceglider.atttributes.Attribute
import com.jetbrains.sourceglider.ui.console.Console

/**
 * Sends console output to RMLLogPanel.log, appending a newline for println, and silently drops
 * null strings or attributes. content is always empty because nothing is stored.
 */
class ToolwindowConsole : Console {
  override val content: String
    get() = ""

  override fun print(str: String?) {
    str?.let { RMLLogPanel.log(str, null) }
  }

  override fun println() {
    RMLLogPanel.log("\n", null)
  }

  override fun println(str: String?) {
    str?.let { RMLLogPanel.log("$str\n", null) }
  }

  override fun printAttribute(attribute: Attribute?) {
    // Attributes are logged by the marked form of their pretty name.
    attribute?.let { RMLLogPanel.log(it.prettyName.marked, null)}
  }
}
