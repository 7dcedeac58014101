/*
 * Shows a chain of three Got It tooltips on the project's IDE frame. The first points at the
 * toolbar button whose action is a DebugTargetsActionGroup, the second at the button with id
 * "Debug" and the third at "Run". Each later tooltip is shown only from the button click of the
 * one before it. The shared alreadyShown flag stops later calls once any step reports that its
 * tooltip cannot be shown, and the entry point must run on the EDT.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.openapi.actionSystem.impl.ActionButtonUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.GotItTooltip
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import org.jetbrains.annotations.PropertyKey
import javax.swing.JComponent

object DebugTargetsGotItNotifier {
  /**
   * Held in a singleton, so the flag is shared by all projects for the life of the process.
   */
  private var alreadyShown: Boolean = false

  private fun findDebugTargetsSelector(project: Project): JComponent? {
    // Returns null when the project has no frame yet or the frame has no component, so no tooltip
    // is shown for that step.
    val component = (WindowManager.getInstance().getIdeFrame(project) ?: return null).component ?: return null
    val button = ActionButtonUtil.findActionButton(component) { it.action is DebugTargetsActionGroup } ?: return null
    // Returns the toolbar button, not the frame, so the tooltip is anchored to it.
    return button as JComponent
  }

  private fun findActionButton(project: Project, id: String): JComponent? {
    val component = (WindowManager.getInstance().getIdeFrame(project) ?: return null).component
    val button = ActionButtonUtil.findActionButtonById(component, id) ?: return null
    return button as JComponent
  }

  @RequiresEdt
  fun showGotItSelector(project: Project) {
    // After the flag is set, later calls return without building any tooltip.
    if (alreadyShown) return
    ProgressManager.checkCanceled()
    showGotIt(project, "debug.targets.gotit.selector", { findDebugTargetsSelector(project) }) {
      showGotIt(project, "debug.targets.gotit.debug", { findActionButton(project, "Debug") }) {
        showGotIt(project, "debug.targets.gotit.run",{ findActionButton(project, "Run") })
      }
    }
  }

  private fun showGotIt(project: Project,
                        @PropertyKey(resourceBundle = "messages.CLionExecutionBundle") textKey: String,
                        findComponent: () -> JComponent?,
                        onButton:  (Project) -> Unit = { _ -> }) {
    val text = CLionExecutionBundle.message(textKey)
    // The click handler is what starts the next step, which gives the selector, Debug, Run order.
    val builder = GotItComponentBuilder(text).onButtonClick { onButton(project) }
    // Each step has its own id, for example "debug.target.enabled.debug.targets.gotit.run", so
    // each step is tracked on its own.
    val id = "debug.target.enabled.$textKey"
    val tooltip = GotItTooltip(id, builder, project.service<DebugTargetService>())
    if (tooltip.canShow()) {
      // A missing button ends the chain without setting the flag, so a later call can try again.
      val component = findComponent() ?: return
      tooltip.show(component, GotItTooltip.BOTTOM_MIDDLE)
    }
    else {
      alreadyShown = true
    }
  }
}
