/*
 * Adds one checkbox row that reads and writes the configuration's isMakeActive flag. setupPanel
 * must run before resetFrom or applyTo, because the checkbox is lateinit.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.util.ui.GridBag
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeAppRunConfiguration
import javax.swing.JCheckBox
import javax.swing.JPanel

class AppCodeMakeActiveOption : AppCodeRunConfigurationOption<AppCodeAppRunConfiguration>() {
  private lateinit var myMakeActiveCheckbox: JCheckBox

  override fun applyTo(runConfiguration: AppCodeAppRunConfiguration) {
    runConfiguration.isMakeActive = myMakeActiveCheckbox.isSelected
  }

  override fun resetFrom(runConfiguration: AppCodeAppRunConfiguration) {
    myMakeActiveCheckbox.isSelected = runConfiguration.isMakeActive
  }

  override fun setupPanel(panel: JPanel, g: GridBag) {
    myMakeActiveCheckbox = JCheckBox(AppCodeBundle.message("run.configuration.options.makeActive"))
    // Starts a new row, and the checkbox spans from its cell to the end of the line.
    g.nextLine().gridwidth = 2
    panel.add(myMakeActiveCheckbox, g.next().coverLine())
  }
}
