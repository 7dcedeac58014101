// Stand-in for the host's rider RiderCodeCompletionExtraOptionsBase: the completion settings panel that product options are added to (a vertical panel, no options of its own here).
package com.jetbrains.rider.completion

import com.intellij.openapi.options.UnnamedConfigurable
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.Border

open class RiderCodeCompletionExtraOptionsBase : UnnamedConfigurable {
  override fun createComponent(): JComponent {
    val panel = JPanel()
    panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
    return panel
  }

  override fun isModified(): Boolean = false

  override fun apply() {
  }

  override fun reset() {
  }

  protected fun createPanelWithCheckBox(text: String, value: Boolean, setter: (JCheckBox) -> Unit): JPanel {
    val checkBox = JCheckBox(text, value)
    setter(checkBox)
    val panel = JPanel(BorderLayout())
    panel.add(checkBox, BorderLayout.WEST)
    return panel
  }

  protected fun <T> createComboBoxWithLabel(text: String, value: T, values: Array<T>, setter: (JComboBox<T>) -> Unit): JComponent {
    val comboBox = JComboBox<T>()
    values.forEach { comboBox.addItem(it) }
    comboBox.selectedItem = value
    setter(comboBox)
    val panel = JPanel(BorderLayout())
    panel.add(JLabel(text), BorderLayout.WEST)
    panel.add(comboBox, BorderLayout.CENTER)
    return panel
  }

  protected fun getEmptyBorderWithVerticalGap(): Border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
}
