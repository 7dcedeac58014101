/*
 * Checks the SSH connection selected in the toolchain panel and shows the outcome in a status
 * label. prepareOnAWT reads the selection and looks up its credentials into a MySshState.
 * runInBackground verifies the connection and remote environment and stores an icon and text in
 * that same state. applyOnAWT then copies the icon and text into the label.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfigManager
import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.cidr.cpp.toolchains.Checker
import com.jetbrains.cidr.cpp.ui.toUIStatus
import com.jetbrains.cidr.system.RemoteUtil
import javax.swing.Icon

class ConnectionChecker(private val panel: ToolchainPanel, private val status: SimpleColoredComponent) : Checker<MySshState>("connection checker") {
  override fun prepareOnAWT(): MySshState {
    val selectedSshConfig = panel.selectedSshConfig
    // If no config is selected, or no stored data matches its id, the credentials stay null and
    // are still passed to verification.
    val credentials = selectedSshConfig?.let { credentialsId ->
      val sshConfigManager = SshConfigManager.getInstance(null)
      val sshUiData = sshConfigManager.findCurrentDataById(credentialsId.id)
      sshUiData?.copyToCredentials()
    }
    return MySshState(credentials)
  }

  override fun runInBackground(state: MySshState) {
    val connectionStatus = RemoteUtil.verifyConnectionAndRemoteEnvironment(state.credentials)
    val uiStatus = toUIStatus(connectionStatus)
    state.icon = uiStatus.first
    state.text = uiStatus.second
  }

  override fun applyOnAWT(state: MySshState) {
    status.clear()
    status.icon = state.icon
    status.append(state.text)
  }

  override fun setProgressIcon(icon: Icon?) {
    status.setIcon(icon)
  }
}

class MySshState(val credentials: RemoteCredentials?) {
  /**
   * These are set only in runInBackground, so reading them before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var icon: Icon
  lateinit var text: String
}
