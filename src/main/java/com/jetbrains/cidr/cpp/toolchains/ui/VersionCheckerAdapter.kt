/*
 * Adapts a VersionChecker to the Checker lifecycle: on the UI thread it snapshots the tool set and
 * selected item, checks that snapshot in the background, then renders the result into the label
 * back on the UI thread.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.ui.components.JBLabel
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.Checker
import com.jetbrains.cidr.cpp.toolchains.VersionChecker
import javax.swing.Icon

internal class VersionCheckerAdapter<ItemT>(
  private val versionField: JBLabel,
  private val versionChecker: VersionChecker<ItemT>,
  private val toolSet: () -> CPPToolSet
) : Checker<MyState<ItemT>>("version checker: ${versionChecker.name}") {
  override fun prepareOnAWT(): MyState<ItemT> {
    // Clearing the text first drops any stale version while the new check runs.
    versionField.text = ""
    return MyState(toolSet(), versionChecker.getSelectedItem())
  }

  override fun runInBackground(state: MyState<ItemT>) {
    state.checkedVersion = versionChecker.check(state.toolSet, state.selectedItem)
  }

  override fun applyOnAWT(state: MyState<ItemT>) {
    versionChecker.render(state.checkedVersion, versionField)
  }

  override fun setProgressIcon(icon: Icon?) {
    versionField.icon = icon
  }
}
