/*
 * Describes one editor section: setupPanel adds controls to a shared panel, resetFrom loads
 * values, and applyTo writes them back and may throw ConfigurationException.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.openapi.options.ConfigurationException
import com.intellij.util.ui.GridBag
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import javax.swing.JPanel

abstract class AppCodeRunConfigurationOption<T: AppCodeRunConfiguration> {
  @Throws(ConfigurationException::class)
  abstract fun applyTo(runConfiguration: T)
  abstract fun resetFrom(runConfiguration: T)
  abstract fun setupPanel(panel: JPanel, g: GridBag)
}
