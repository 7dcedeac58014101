/*
 * Adds a language combo box to the run configuration options panel and copies the choice between
 * it and AppCodeRunConfiguration. setupPanel must run first: it builds the combo box and creates
 * the shared model from the controller's list of available languages. After that, resetFrom pushes
 * the configuration's language into the model's selection and applyTo reads the selection back. A
 * nested renderer shows each language's displayedName and draws a separator wherever the list
 * switches between pseudolanguages and real languages.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.GridBag
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.localization.AppCodeApplicationLanguageController
import com.jetbrains.cidr.execution.localization.ApplicationLanguage
import com.jetbrains.cidr.ui.BaseItemPrinter
import com.jetbrains.cidr.ui.BaseListRenderer
import com.jetbrains.cidr.ui.ComponentRenderer
import com.jetbrains.cidr.ui.ItemState
import com.jetbrains.cidr.ui.filterByClass
import javax.swing.DefaultComboBoxModel
import javax.swing.JList
import javax.swing.JPanel

class AppCodeApplicationLanguageOption : AppCodeRunConfigurationOption<AppCodeRunConfiguration>() {
  /**
   * The cast assumes the model holds a selection; a null selection would fail the cast to the
   * non-null ApplicationLanguage type.
   */
  override fun applyTo(runConfiguration: AppCodeRunConfiguration) {
    runConfiguration.applicationLanguage = myLanguageOptionsModel.selectedItem as ApplicationLanguage
  }

  override fun resetFrom(runConfiguration: AppCodeRunConfiguration) {
    myLanguageOptionsModel.selectedItem = runConfiguration.applicationLanguage
  }

  /**
   * Set only in setupPanel; calling applyTo or resetFrom before it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var myLanguageOptionsModel: DefaultComboBoxModel<ApplicationLanguage>

  override fun setupPanel(panel: JPanel, g: GridBag) {
    val languageOptionsCB: ComboBox<ApplicationLanguage> = ComboBox()
    languageOptionsCB.renderer = LanguageListCellRenderer()
    myLanguageOptionsModel = createModel()
    languageOptionsCB.model = myLanguageOptionsModel

    panel.add(JBLabel(AppCodeBundle.message("run.configuration.options.selectLanguage")), g.nextLine().next())
    // The combo box takes the cell after the label and runs to the end of the row.
    panel.add(languageOptionsCB, g.apply { gridwidth = 2 }.next().coverLine())
  }

  /**
   * Keeps the controller's order, which decides where the separators fall.
   */
  private fun createModel() = DefaultComboBoxModel(AppCodeApplicationLanguageController.getAvailableLanguageOptions().toTypedArray())

  private class LanguageListCellRenderer : BaseListRenderer(LanguageOptionRenderer()) {
    // For [SystemLanguage, DoubleLocalizedStrings, English, French], index 2 (English) follows a
    // pseudolanguage while not being one, so it gets a separator ("") and the others get null; the
    // first row always goes to the base class.
    override fun getSeparatorAbove(list: JList<*>, value: Any?, index: Int): String? = when {
      index > 0 && value is ApplicationLanguage -> {
        val previousValue = list.model.getElementAt(index - 1)
        val pseudolanguageOrExistingLanguage = value is ApplicationLanguage.XcodePseudolanguage
        if (pseudolanguageOrExistingLanguage != previousValue is ApplicationLanguage.XcodePseudolanguage) "" else null
      }
      else -> super.getSeparatorAbove(list, value, index)
    }
  }

  private class LanguageOptionRenderer : BaseItemPrinter<ApplicationLanguage>(filterByClass(ApplicationLanguage::class.java)) {
    override fun ComponentRenderer.renderValue(value: ApplicationLanguage, state: ItemState) {
      append(value.displayedName)
    }
  }
}
