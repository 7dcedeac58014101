/*
 * Adds a region combo box to the run configuration options panel and copies the choice between it
 * and AppCodeRunConfiguration. setupPanel must run before resetFrom and applyTo, because it
 * creates the model they share. The model lists the controller's available regions in their given
 * order. resetFrom selects the configuration's region and applyTo stores the selected one back. A
 * nested renderer shows each region's displayName and separates the entry after the default region
 * from the rest.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.GridBag
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.localization.AppCodeApplicationLanguageController
import com.jetbrains.cidr.execution.localization.ApplicationRegion
import com.jetbrains.cidr.ui.BaseItemPrinter
import com.jetbrains.cidr.ui.BaseListRenderer
import com.jetbrains.cidr.ui.ComponentRenderer
import com.jetbrains.cidr.ui.ItemState
import com.jetbrains.cidr.ui.filterByClass
import javax.swing.DefaultComboBoxModel
import javax.swing.JList
import javax.swing.JPanel

class AppCodeApplicationRegionOption : AppCodeRunConfigurationOption<AppCodeRunConfiguration>() {
  override fun applyTo(runConfiguration: AppCodeRunConfiguration) {
    // Casts the current selection; a null selection would fail the cast to the non-null
    // ApplicationRegion type.
    runConfiguration.applicationRegion = myRegionOptionsModel.selectedItem as ApplicationRegion
  }

  override fun resetFrom(runConfiguration: AppCodeRunConfiguration) {
    myRegionOptionsModel.selectedItem = runConfiguration.applicationRegion
  }

  /**
   * Initialized only in setupPanel, so applyTo or resetFrom before it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var myRegionOptionsModel: DefaultComboBoxModel<ApplicationRegion>

  override fun setupPanel(panel: JPanel, g: GridBag) {
    val languageOptionsCB: ComboBox<ApplicationRegion> = ComboBox()
    // Although named for languages, the renderer and its printer here handle ApplicationRegion
    // values.
    languageOptionsCB.renderer = LanguageListCellRenderer()
    myRegionOptionsModel = createModel()
    languageOptionsCB.model = myRegionOptionsModel

    panel.add(JBLabel(AppCodeBundle.message("run.configuration.options.selectRegion")), g.nextLine().next())
    // Unlike the language option, no gridwidth is set before placing the combo box after the
    // label.
    panel.add(languageOptionsCB, g.next().coverLine())
  }

  private fun createModel() = DefaultComboBoxModel(AppCodeApplicationLanguageController.getAvailableRegions().toTypedArray())

  private class LanguageListCellRenderer : BaseListRenderer(LanguageOptionRenderer()) {
    override fun getSeparatorAbove(list: JList<*>, value: Any?, index: Int): String? = when {
      // For [SystemRegion, France, Germany], only France follows the default region, so it alone
      // gets a separator ("") and Germany gets null; the match uses id-based equals.
      index > 0 && value is ApplicationRegion -> {
        val previousValue = list.model.getElementAt(index - 1)
        if (previousValue == ApplicationRegion.default) "" else null
      }
      else -> super.getSeparatorAbove(list, value, index)
    }
  }

  private class LanguageOptionRenderer : BaseItemPrinter<ApplicationRegion>(filterByClass(ApplicationRegion::class.java)) {
    /**
     * Prints only displayName; the region id is not shown.
     */
    override fun ComponentRenderer.renderValue(value: ApplicationRegion, state: ItemState) {
      append(value.displayName)
    }
  }
}
