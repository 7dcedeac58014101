/*
 * Holds what every type-specific runner of an external build configuration shares. It adds a fixed
 * debug name built from the subclass and its configuration type, and a key under which a
 * DataContext can be stored. It also adds a helper that shows a balloon notification in a tool
 * window from any thread.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.GuiUtils
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import org.intellij.lang.annotations.Language
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls

abstract class CLionAbstractExternalConfigurationRunner : CLionExternalConfigurationRunner {
  protected abstract val type: CLionExternalConfiguration.Type

  final override fun toString(): String {
    // Final, so every subclass prints the same way: its simple class name, then its type in
    // parentheses.
    return "${this::class.java.simpleName}($type)"
  }

  protected companion object {
    @JvmField
    val EXTERNAL_CONFIGURATION_CONTEXT: Key<DataContext> = Key.create("EXTERNAL_CONFIGURATION_CONTEXT")

    @JvmStatic
    @JvmOverloads
    protected fun showBuildNotification(project: Project, messageType: MessageType, @Language("HTML") @Nls message: String, @NonNls toolWindowId: String = "Messages") {
      // invokeLaterIfNeeded runs the balloon call right away when already on the UI thread, and
      // otherwise queues it there with the default modality state.
      GuiUtils.invokeLaterIfNeeded({
        ToolWindowManager.getInstance(project).notifyByBalloon(toolWindowId, messageType, message)
      }, ModalityState.defaultModalityState())
    }
  }
}
