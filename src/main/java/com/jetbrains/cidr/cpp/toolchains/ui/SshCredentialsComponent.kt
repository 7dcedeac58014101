package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.ssh.ui.unified.SshConfigComboBox
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBLabel
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.system.HostData

/**
 * The SSH part of a remote toolchain's page: the credentials combo box with its label and the
 * connection status under it, and the host data they stand for.
 */
class SshCredentialsComponent(private val panel: ToolchainPanel) {
  val label: JBLabel = JBLabel(ToolchainsBundle.message("cpp.toolchains.credentials"))
  val combo: SshConfigComboBox = SshConfigComboBox(panel, null)
  val status: SimpleColoredComponent = SimpleColoredComponent()

  var hostData: HostData? = null
    private set

  init {
    label.labelFor = combo
  }

  fun setHostData(data: HostData?) {
    hostData = data
  }

  var isVisible: Boolean
    get() = combo.isVisible
    set(value) {
      label.isVisible = value
      combo.isVisible = value
      status.isVisible = value
    }
}
