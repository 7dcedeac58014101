/*
 * A settings editor for external run configurations that extends the shared run-configuration
 * editor and hands executable selection to a nested executable editor. createEditor builds the UI
 * through the base class and then subscribes to external-build changes, so the target list reloads
 * whenever targets change. createAdditionalControls adds a link to target settings below the
 * target combo and then adds the executable editor's controls. Target selection, apply and reset
 * each call the base class first and then the executable editor, so createAdditionalControls must
 * have run before any of them.
 */
package com.jetbrains.cidr.cpp.execution.external.run

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.ui.HyperlinkLabel
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildConfigurationHelper
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManagerEvent
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildManagerListener
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalBuildTarget
import com.jetbrains.cidr.cpp.execution.external.build.showExternalTargetSettings
import com.jetbrains.cidr.execution.CidrRunConfigurationExecutableEditor
import com.jetbrains.cidr.execution.CidrRunConfigurationSettingsEditor
import com.jetbrains.cidr.ui.CidrProgramParametersPanel
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CLionExternalRunConfigurationSettingsEditor(
  project: Project,
  helper: CLionExternalBuildConfigurationHelper
) : CidrRunConfigurationSettingsEditor<CLionExternalBuildConfiguration, CLionExternalBuildTarget,
  CLionExternalRunConfiguration, CLionExternalBuildConfigurationHelper>(project, helper) {

  private lateinit var myExecutableEditor: CidrRunConfigurationExecutableEditor<CLionExternalBuildConfiguration, CLionExternalBuildTarget, CLionExternalRunConfiguration, CLionExternalBuildConfigurationHelper>
  private lateinit var myTargetsLink: HyperlinkLabel

  override fun createEditor(): JComponent {
    val component = super.createEditor()
    if (!myProject.isDisposed) {
      // Passing this as the parent ties the connection to the editor's disposal, so the
      // subscription ends when the editor is disposed.
      myProject.messageBus.connect(this).subscribe(CLionExternalBuildManagerListener.TOPIC, UpdateTargetsListener())
    }
    return component
  }

  override fun createAdditionalControls(panel: JPanel, g: GridBag) {
    super.createAdditionalControls(panel, g)
    // The link is added only for non-default projects, and myTargetsLink stays uninitialized for
    // the default project.
    if (!myProject.isDefault) {
      createTargetsLink(panel, g)
    }
    // The executable editor is created after the link so its rows are laid out below it.
    myExecutableEditor = CidrRunConfigurationExecutableEditor(myProject, myConfigHelper, myConfigHelper.hasTargetsInSeveralProjects())
    myExecutableEditor.createAdditionalControls(panel, g)
  }

  override fun createProgramParametersPanel(): CidrProgramParametersPanel {
    return CidrProgramParametersPanel()
  }

  override fun onTargetSelected(target: CLionExternalBuildTarget?) {
    super.onTargetSelected(target)
    myExecutableEditor.onTargetSelected(target)
  }

  override fun applyEditorTo(runConfiguration: CLionExternalRunConfiguration) {
    super.applyEditorTo(runConfiguration)
    myExecutableEditor.applyEditorTo(runConfiguration)
  }

  override fun resetEditorFrom(runConfiguration: CLionExternalRunConfiguration) {
    super.resetEditorFrom(runConfiguration)
    myExecutableEditor.resetEditorFrom(runConfiguration)
  }

  private fun createTargetsLink(panel: JPanel, g: GridBag) {
    //Add Targets link

    myTargetsLink = HyperlinkLabel(CLionExecutionBundle.message("external.run.configuration.targetsLink"))
    myTargetsLink.addHyperlinkListener {
      // The target is resolved inside a read action because the hyperlink listener runs outside
      // one.
      val target = ApplicationManager.getApplication().runReadAction(Computable {
        myConfigHelper.findTarget(getSelectedBuildTargetData())
      })
      showExternalTargetSettings(myProject, target)
    }

    // Update target combo box
    val insets = g.defaultInsets ?: JBInsets.emptyInsets()
    val layout = panel.layout as GridBagLayout
    val targetComboConstraints = layout.getConstraints(myTargetCombo)
    // Setting the combo's bottom inset to 0 pulls the link row up directly under the combo, and
    // the link keeps the top, left and right insets.
    targetComboConstraints?.insets = JBUI.insets(insets.top, insets.left, 0, insets.right)
    layout.setConstraints(myTargetCombo, targetComboConstraints)

    // Insert link
    g.nextLine().next()
    panel.add(myTargetsLink, g.next().anchor(GridBagConstraints.EAST).fillCellNone().weightx(1.0)
      .insets(JBUI.insets(insets.top, insets.left, 4, insets.right)))
  }

  private inner class UpdateTargetsListener : CLionExternalBuildManagerListener {
    override fun externalTargetsChanged(events: List<CLionExternalBuildManagerEvent>) {
      // All the events in the list trigger the same single full reload of the target combo.
      resetTargets()
    }
  }
}
