/*
 * This forwards a message to the given output console tab and does nothing while the console is
 * null.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage

private class ModifiableModelReporter(private val workspace: CMakeWorkspace) : (Int, CMakeMessage) -> Unit {
  override fun invoke(tabIndex: Int, message: CMakeMessage) {
    workspace.myOutputConsole?.reportMessage(tabIndex, message)
  }
}
