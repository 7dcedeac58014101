/*
 * Builds a settings editor from a list of options and runs reset, apply and panel setup on each in
 * list order. Options typed for a supertype of T are accepted through the `in` projection.
 * createEditor must run before reset or apply, since the options create their controls there.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class AppCodeOptionsEditorBase<T: AppCodeRunConfiguration>(
    private val myOptions: List<AppCodeRunConfigurationOption<in T>>
) : SettingsEditor<T>() {

  override fun resetEditorFrom(runConfiguration: T) {
    myOptions.forEach { it.resetFrom(runConfiguration) }
  }

  @Throws(ConfigurationException::class)
  override fun applyEditorTo(runConfiguration: T) {
    myOptions.forEach { it.applyTo(runConfiguration) }
  }

  override fun createEditor(): JComponent {
    val panel = JPanel(GridBagLayout())

    // Column 0 gets a right gap and no extra weight. Columns 1 and 2 get a left gap and weight
    // 1.0, so extra width goes to them.
    val g = GridBag()
        .setDefaultFill(GridBagConstraints.BOTH)
        .setDefaultInsets(0, JBUI.insets(0, 0, 4, 10))
        .setDefaultInsets(1, JBUI.insets(0, 10, 4, 0))
        .setDefaultWeightX(1, 1.0)
        .setDefaultInsets(2, JBUI.insets(0, 10, 4, 0))
        .setDefaultWeightX(2, 1.0)

    // All options share one GridBag, so each option's rows continue below the previous one's.
    myOptions.forEach { it.setupPanel(panel, g) }

    val result = JPanel(BorderLayout())
    // Placing the grid at NORTH keeps its rows at their natural height at the top instead of
    // stretched.
    result.add(panel, BorderLayout.NORTH)
    return result
  }
}
