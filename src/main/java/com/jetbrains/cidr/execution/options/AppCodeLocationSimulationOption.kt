/*
 * Builds the location-simulation section of a run-configuration editor: a checkbox that allows
 * simulation and a combo box of location scenarios. setupPanel must run before resetFrom or
 * applyTo, because it creates the lateinit controls they use. resetFrom rebuilds the combo model
 * from the configuration and selects its stored scenario, and applyTo writes the checkbox and
 * selection back. The renderer keeps the last reset or applied scenario and draws a check mark
 * beside it in the dropdown. The checkbox listener keeps the combo box enabled only while
 * simulation is allowed.
 */
package com.jetbrains.cidr.execution.options

import com.intellij.icons.AllIcons
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference
import javax.swing.DefaultComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JList
import javax.swing.JPanel

class AppCodeLocationSimulationOption : AppCodeRunConfigurationOption<AppCodeRunConfiguration>() {
  private lateinit var myAllowLocationSimulationCheckbox: JCheckBox
  private lateinit var myLocationComboBox: ComboBox<LocationScenarioReference>
  private lateinit var myLocationComboBoxCellRenderer: LocationComboBoxCellRenderer

  @Throws(ConfigurationException::class)
  override fun applyTo(runConfiguration: AppCodeRunConfiguration) {
    runConfiguration.isLocationSimulationAllowed = myAllowLocationSimulationCheckbox.isSelected
    // If nothing is selected, or the item is not a LocationScenarioReference, the stored scenario
    // is left unchanged.
    myLocationComboBox.selectedItem
      ?.let { it as? LocationScenarioReference }
      ?.let {
        runConfiguration.locationScenarioReference = it
        // Moves the dropdown check mark to the value just saved.
        myLocationComboBoxCellRenderer.setSelectedLocationScenarioReference(it)
      }
  }

  override fun resetFrom(runConfiguration: AppCodeRunConfiguration) {
    myAllowLocationSimulationCheckbox.isSelected = runConfiguration.isLocationSimulationAllowed
    // The model is rebuilt on every reset, so the GPX scenarios are read again from the
    // configuration each time.
    myLocationComboBox.model = createLocationComboboxModel(runConfiguration)
    // With no stored scenario, index 0 is chosen, which is NONE_LOCATION_REFERENCE because
    // createLocationComboboxModel puts it first.
    runConfiguration.locationScenarioReference
      ?.let { myLocationComboBox.selectedItem = it }
      ?: myLocationComboBox.run { selectedIndex = 0 }

    // Setting isSelected in code does not fire the checkbox's action listener, so the enabled
    // state is synced here.
    myLocationComboBox.isEnabled = runConfiguration.isLocationSimulationAllowed
    myLocationComboBoxCellRenderer.setSelectedLocationScenarioReference(myLocationComboBox.selectedItem as? LocationScenarioReference)
  }

  override fun setupPanel(panel: JPanel, g: GridBag) {
    myAllowLocationSimulationCheckbox = JCheckBox(AppCodeBundle.message("run.configuration.location.allowSimulation"))
      .apply {
        // The listener reads myLocationComboBox, which is assigned below; this works because it
        // can only fire after setupPanel has finished.
        addActionListener {
          myLocationComboBox.isEnabled = myAllowLocationSimulationCheckbox.isSelected
        }
      }

    myLocationComboBox = ComboBox()
    myLocationComboBoxCellRenderer = LocationComboBoxCellRenderer()
    myLocationComboBox.renderer = myLocationComboBoxCellRenderer

    panel.add(JBLabel(AppCodeBundle.message("run.configuration.options.simulateLocation.coreLocation")), g.nextLine().next())
    g.gridwidth = 2
    panel.add(myAllowLocationSimulationCheckbox, g.next().coverLine())
    // next().next() puts this label in the second column, under the checkbox, and weightx 0 gives
    // the spare width to the combo box.
    panel.add(JBLabel(AppCodeBundle.message("run.configuration.options.simulateLocation.defaultLocation")).withBorder(JBUI.Borders.empty(3, 3, 3, 3)),
              g.nextLine().next().next().weightx(0.0));
    panel.add(myLocationComboBox, g.next().coverLine())
  }

  /**
   * The list holds the none entry, then the configuration's GPX scenarios, then the defaults. A
   * stored scenario missing from that list is appended last so it can still be shown and selected.
   */
  private fun createLocationComboboxModel(runConfiguration: AppCodeRunConfiguration): DefaultComboBoxModel<LocationScenarioReference> {
    val referenceList = mutableListOf<LocationScenarioReference>().apply {
      add(LocationScenarioReference.NONE_LOCATION_REFERENCE)
      addAll(LocationScenarioReference.getGpxLocationScenarioReferences(runConfiguration))
      addAll(LocationScenarioReference.DEFAULT_REFERENCES)
    }

    runConfiguration.locationScenarioReference
      ?.takeIf { !referenceList.contains(it) }
      ?.let { referenceList.add(it) }

    return DefaultComboBoxModel(referenceList.toTypedArray())
  }

  private class LocationComboBoxCellRenderer: SimpleListCellRenderer<LocationScenarioReference>() {
    private var mySelectedLocationScenarioReference: LocationScenarioReference? = null

    override fun customize(
      list: JList<out LocationScenarioReference>,
      value: LocationScenarioReference,
      index: Int,
      selected: Boolean,
      hasFocus: Boolean
    ) {
      // Swing draws the closed combo's own display with index -1, so the check mark appears only
      // on rows of the open list.
      val isCheckedSelected = index >= 0 && mySelectedLocationScenarioReference != null && mySelectedLocationScenarioReference == value
      icon = if (isCheckedSelected) AllIcons.Actions.Checked else null
      text = value.getPresentableText(LocationScenarioReference.PresentationType.RUN_CONFIGURATION_EDITOR)
    }
    fun setSelectedLocationScenarioReference(selectedLocationScenarioReference: LocationScenarioReference?) {
      mySelectedLocationScenarioReference = selectedLocationScenarioReference
    }
  }
}
