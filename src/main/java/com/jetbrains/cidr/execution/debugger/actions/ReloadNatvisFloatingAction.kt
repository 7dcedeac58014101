/*
 * Provides a toolbar action that draws itself as a panel with a labelled Reload Natvis button and
 * a close button. Whether it shows depends on the global Natvis renderer setting and on the
 * per-project showToolbar flag of NatvisReloadToolbarService. The close button only clears that
 * flag, and the reload behaviour is inherited from NatvisReloadAction.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import java.awt.BorderLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Custom component action that displays a "Reload Natvis" button with text label
 * and a close button to hide the toolbar.
 *
 * Visibility is controlled by [NatvisReloadToolbarService].
 */
internal class ReloadNatvisFloatingAction : NatvisReloadAction(), CustomComponentAction {
  init {
    @Suppress("DialogTitleCapitalization")
    templatePresentation.apply {
      icon = AllIcons.Actions.Refresh
      text = CidrDebuggerBundle.message("action.CIDR.Debugger.ReloadNatvis.text")
      description = CidrDebuggerBundle.message("action.CIDR.Debugger.ReloadNatvis.description")
    }
  }

  override fun update(e: AnActionEvent) {
    // Both conditions must hold; a null project or a missing flag compares unequal to true, so the
    // action is hidden.
    e.presentation.isEnabledAndVisible = CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled
                                         && e.project?.let { NatvisReloadToolbarService.getInstance(it).showToolbar } == true
  }

  override fun createCustomComponent(presentation:  Presentation, place: String): JComponent {
    // An anonymous subclass is used only to widen the margins and set the gap between icon and
    // text, both scaled for the screen's DPI.
    val reloadButton = object : ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE) {
      override fun getMargins(): Insets = JBUI.insets(4, 6)
      override fun iconTextSpace() = JBUI.scale(4)
    }
    // LEADING places the label before the refresh icon.
    reloadButton.setHorizontalTextPosition(SwingConstants.LEADING)

    val closeAction = object : DumbAwareAction() {

      override fun getActionUpdateThread() = ActionUpdateThread.BGT


      override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Clearing the flag makes the next update() of this action hide the whole panel.
        NatvisReloadToolbarService.getInstance(project).showToolbar = false
      }
    }
    // Editing a clone leaves the close action's template presentation untouched.
    val closePresentation = closeAction.templatePresentation.clone()
    closePresentation.apply {
      icon = AllIcons.Actions.Close
      hoveredIcon = AllIcons.Actions.CloseHovered
      text = CidrDebuggerBundle.message("natvis.reload.floating.hide")
    }
    val closeButton = ActionButton(closeAction, closePresentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)

    // The panel is transparent so the toolbar background shows through, with a small scaled gap on
    // the left.
    return JPanel(BorderLayout()).apply {
      isOpaque = false
      border = JBUI.Borders.emptyLeft(JBUI.scale(2))
      add(reloadButton, BorderLayout.CENTER)
      add(closeButton, BorderLayout.EAST)
    }
  }
}
