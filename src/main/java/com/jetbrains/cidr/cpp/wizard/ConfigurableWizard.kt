/*
 * Shows a non-modal wizard whose pages are ConfigurableStepAdapter steps, in the order of the
 * given list. Breadcrumbs across the top name every step and bold the current one; Next and
 * Previous refresh them. OK applies each modified configurable and then runs every adapter's
 * callback. Cancelling, whether through Use defaults or by closing, discards the edits but still
 * runs the callbacks. The wizard returns itself for KEY as a data provider and offers lookup and
 * backward navigation by configurable id; disposing it releases each configurable's UI.
 */
package com.jetbrains.cidr.cpp.wizard

import com.intellij.ide.IdeBundle
import com.intellij.ide.wizard.AbstractWizard
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.breadcrumbs.Breadcrumbs
import com.intellij.ui.components.breadcrumbs.Crumb
import java.awt.BorderLayout
import java.awt.Font
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel

class ConfigurableWizard(
  val project: Project,
  private val adapters: List<ConfigurableStepAdapter>,
  @NlsContexts.DialogTitle title: String,
  private val helpString: String
) : AbstractWizard<ConfigurableStepAdapter>(title, project), DataProvider {

  /**
   * The current step is matched by display name on each repaint, so two steps sharing a display
   * name would both be bold.
   */
  private val breadcrumbs = object : Breadcrumbs() {
    override fun getAttributes(crumb: Crumb?): TextAttributes? {
      if (crumb == null) return null
      return TextAttributes().also {
        if (this@ConfigurableWizard.currentStepObject.configurable.displayName == crumb.text) {
          it.fontType = Font.BOLD
        }
      }
    }
  }

  private val nextAction = object : AbstractAction(IdeBundle.message("button.wizard.next")) {
    override fun actionPerformed(e: ActionEvent) = proceedToNextStep()
  }
  private val previousAction = object : AbstractAction(IdeBundle.message("button.wizard.previous")) {
    override fun actionPerformed(e: ActionEvent) = doPreviousAction()
  }

  /**
   * Use defaults is a plain cancel: configurable edits are dropped, but doCancelAction still runs
   * every adapter callback.
   */
  private val useDefaultsAction = object : AbstractAction(CLionWizardBundle.message("wizard.use.defaults")) {
    override fun actionPerformed(e: ActionEvent?) {
      doCancelAction()
    }
  }

  /**
   * Each configurable is reset as its step is added. init() must come after all steps exist,
   * because it builds the actions and north panel, which depend on stepCount.
   */
  init {
    isModal = false
    for (adapter in adapters) {
      addStep(adapter)
      adapter.configurable.reset()
    }
    init()
  }

  override fun getHelpID() = helpString

  /**
   * Configurables are applied in step order. The first ConfigurationException shows an error and
   * returns, so the dialog stays open, callbacks are skipped, and earlier configurables stay
   * applied.
   */
  override fun doOKAction() {
    try {
      for (step in mySteps) {
        if (step.configurable.isModified) {
          step.configurable.apply()
        }
      }
    }
    catch (ex: ConfigurationException) {
      Messages.showMessageDialog(project, ex.message, ex.title, Messages.getErrorIcon())
      return
    }
    for (adapter in adapters) {
      adapter.apply()
    }
    super.doOKAction()
  }

  override fun doCancelAction() {
    for (adapter in adapters) {
      adapter.apply()
    }
    super.doCancelAction()
  }

  override fun createNorthPanel(): JComponent {
    // The BorderLayout fallback is needed so the NORTH and SOUTH placements below have a layout to
    // use.
    val northPanel: JComponent = super.createNorthPanel() ?: JPanel(BorderLayout())
    // A single-step wizard gets no breadcrumbs and no separator.
    if (stepCountIsNotOne()) {
      val crumbs = adapters.map {
        Crumb.Impl(null, it.configurable.displayName, null)
      }
      breadcrumbs.setCrumbs(crumbs)
      northPanel.add(breadcrumbs, BorderLayout.NORTH)
      northPanel.add(JBSplitter(), BorderLayout.SOUTH)
    }
    return northPanel
  }

  override fun doPreviousAction() {
    super.doPreviousAction()
    if (stepCountIsNotOne()) {
      // The breadcrumbs are repainted so getAttributes bolds the step just reached.
      breadcrumbs.revalidate()
      breadcrumbs.repaint()
    }
  }

  override fun doNextAction() {
    super.doNextAction()
    if (stepCountIsNotOne()) {
      breadcrumbs.revalidate()
      breadcrumbs.repaint()
    }
  }

  override fun getData(dataId: String): Any? {
    return if (KEY.`is`(dataId)) {
      this
    } else {
      null
    }
  }

  fun contains(id: String) = adapters.any { it.configurable.id == id }

  fun navigateBackTo(id: String) {
    // For example, with currentStep 3 and a match at index 1, Previous runs twice. A match at or
    // beyond the current step gives a non-positive count, so nothing happens.
    val index = adapters.indexOfLast { it.configurable.id == id }
    if (index < 0) return
    repeat(currentStep - index) { doPreviousAction() }
  }

  override fun dispose() {
    super.dispose()
    for (adapter in adapters) {
      adapter.configurable.disposeUIResources()
    }
  }

  private fun stepCountIsNotOne(): Boolean {
    return stepCount != 1
  }

  fun getStep(id: String) = adapters.firstOrNull { it.configurable.id == id }

  override fun useDialogWrapperSouthPanel() = true

  override fun createActions(): Array<Action> {
    // Marking Next as the default action lets Enter trigger it.
    nextAction.putValue(DialogWrapper.DEFAULT_ACTION, true)

    // The buttons come out in this order: Help, then Use defaults and Previous for multi-step
    // wizards, then Next.
    val actions = mutableListOf(helpAction)
    if (stepCountIsNotOne()) {
      actions.add(useDefaultsAction)
      actions.add(previousAction)
    }
    actions.add(nextAction)

    return actions.toTypedArray()
  }

  public override fun updateButtons(lastStep: Boolean, canGoNext: Boolean, firstStep: Boolean) {
    // On the last step, Next is relabelled Finish for a multi-step wizard and OK for a single
    // step.
    if (lastStep) {
      if (mySteps.size > 1) {
        nextAction.putValue(Action.NAME, IdeBundle.message("button.finish"))
      }
      else {
        nextAction.putValue(Action.NAME, IdeBundle.message("button.ok"))
      }
    }
    else {
      nextAction.putValue(Action.NAME, IdeBundle.message("button.wizard.next"))
    }

    nextAction.isEnabled = canGoNext
    previousAction.isEnabled = !firstStep
    // Use defaults is disabled on the last step, where Next already finishes.
    useDefaultsAction.isEnabled = !lastStep
  }

  companion object {
    val KEY = DataKey.create<ConfigurableWizard>("wizard")
  }
}
