/*
 * Reports the selected tool set's version and its warning. The panel's tool set path is the
 * selection item, but the version is read from the tool set passed in.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CheckedVersion
import com.jetbrains.cidr.cpp.toolchains.VersionChecker

class ToolsetVersionChecker(private val panel: ToolchainPanel) : VersionChecker<String?>(true, "Toolset version checker") {
  override fun getSelectedItem(): String? {
    return panel.selectedToolSetPath
  }

  override fun readAndCheckVersion(selectedToolSet: CPPToolSet, selectedItem: String?): CheckedVersion {
    val toolsetVersion = selectedToolSet.readVersion()
    // If no version can be read, there is no warning.
    val versionWarning = toolsetVersion?.let { selectedToolSet.checkVersion(it) }
    return CheckedVersion("Toolset", toolsetVersion, warning = versionWarning)
  }
}
