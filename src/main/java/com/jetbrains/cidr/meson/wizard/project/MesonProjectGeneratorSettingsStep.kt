/*
 * Builds the advanced-settings panel of the Meson new-project wizard step. Each combo box is bound
 * to an observable property on the generator, so a selection is written straight into that
 * property. The language property also drives which standard row is shown. A shared helper turns
 * an enum's entries into a combo box whose items are labelled by a caller-supplied function.
 */
package com.jetbrains.cidr.meson.wizard.project

import com.intellij.ide.util.projectWizard.AbstractNewProjectStep
import com.intellij.ide.util.projectWizard.ProjectSettingsStepBase
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.ui.ComboBox
import com.intellij.platform.DirectoryProjectGenerator
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.meson.bundle.MesonBundle

import javax.swing.JPanel

import kotlin.enums.EnumEntries

/**
 * The generator is kept apart from the base-class projectGenerator, which is nullable; the
 * advanced panel reads its properties only from mesonProjectGenerator.
 */
internal class MesonProjectGeneratorSettingsStep(
  private val mesonProjectGenerator: MesonProjectGenerator,
  projectGenerator: DirectoryProjectGenerator<MesonProjectGenerator.MesonWizardProjectSettings>?,
  callback: AbstractNewProjectStep.AbstractCallback<MesonProjectGenerator.MesonWizardProjectSettings>?,
) : ProjectSettingsStepBase<MesonProjectGenerator.MesonWizardProjectSettings>(projectGenerator, callback) {

  /**
   * bindItem ties the combo box selection to the property, so a change on either side shows on the
   * other; item order follows the enum's declaration order.
   */
  private inline fun <reified T : Enum<T>> Row.comboBoxWithBind(
    observableSelected: ObservableMutableProperty<T>,
    entries: EnumEntries<T>,
    crossinline getter: (T) -> String,
  ): Cell<ComboBox<T>> {
    // The empty string is the renderer's text for a null item; every real entry is rendered
    // through getter.
    return this.comboBox(entries.toList(),
                         SimpleListCellRenderer.create<T>("") { e -> getter.invoke(e) }).bindItem(observableSelected)
  }

  /**
   * Both standard rows are built up front and only toggled, so switching language keeps each
   * standard's last choice in its own property.
   */
  override fun createAdvancedSettings(): JPanel {
    return panel {
      row(
        MesonBundle.message("project.generation.panel.language")) {
        comboBoxWithBind(mesonProjectGenerator.languageProperty, MesonProjectGeneratorLanguage.entries) { it ->
          it.label
        }
      }
      row(
        MesonBundle.message("project.generation.panel.language.standard")) {
        // The C and C++ standard rows share one label; only the row matching the chosen language
        // is visible, so at most one shows at a time.
        comboBoxWithBind(mesonProjectGenerator.cStandardProperty, MesonProjectGeneratorCStandard.entries) { it.asNls() }
      }.visibleIf(mesonProjectGenerator.languageProperty.transform { it == MesonProjectGeneratorLanguage.C })
      row(
        MesonBundle.message("project.generation.panel.language.standard")) {
        comboBoxWithBind(mesonProjectGenerator.cppStandardProperty, MesonProjectGeneratorCPPStandard.entries) { it.asNls() }
      }.visibleIf(mesonProjectGenerator.languageProperty.transform { it == MesonProjectGeneratorLanguage.CPP })
      // The project type row has no visibility condition, so it shows for every language.
      row(
        MesonBundle.message("project.generation.panel.type")) {
        comboBoxWithBind(mesonProjectGenerator.typeProperty, MesonProjectGeneratorType.entries) { it -> it.label }
      }
    }
  }
}
