/*
 * Builds the advanced-settings panel of the Meson new-project wizard step, with combo boxes for
 * language, language standard and project type. Each combo box is bound to an observable property
 * held by the given MesonProjectGenerator, so a selection is written straight into the generator's
 * state rather than kept in this step. The C and C++ standard rows watch the language property and
 * show only while their own language is selected.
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
import com.jetbrains.cidr.meson.wizard.project.MesonProjectGenerator.MesonWizardProjectSettings
import org.jetbrains.annotations.Nls
import javax.swing.JPanel
import kotlin.enums.EnumEntries

class MesonProjectGeneratorSettingsStep(
    private val mesonProjectGenerator: MesonProjectGenerator,
    projectGenerator: DirectoryProjectGenerator<MesonWizardProjectSettings>?,
    callback: AbstractNewProjectStep.AbstractCallback<MesonWizardProjectSettings>?
) : ProjectSettingsStepBase<MesonWizardProjectSettings>(projectGenerator, callback) {

    /**
     * Lists every enum entry in declaration order and binds the selection both ways to the
     * property, so a change on either side updates the other; getter turns an entry into its
     * displayed text.
     */
    private inline fun <reified T> Row.comboBoxWithBind(observableSelected: ObservableMutableProperty<T>, entries: EnumEntries<T>, noinline getter: (T) -> @Nls String) : Cell<ComboBox<T>>
    where T : Enum<T> {
        // A null item is rendered as an empty string
        return comboBox(listOf(*entries.toTypedArray()), SimpleListCellRenderer.create("") { it?.let(getter) ?: "" })
            .bindItem(observableSelected)
    }

    override fun createAdvancedSettings(): JPanel {
        return panel {
            row(MesonBundle.message("project.generation.panel.language")) {
                comboBoxWithBind(mesonProjectGenerator.languageProperty, MesonProjectGeneratorLanguage.entries) { it.label }
            }
            row(MesonBundle.message("project.generation.panel.language.standard")) {
                // Shown only while the language property equals C. The C++ row below has the same
                // label, and since the language cannot equal both values at once, at most one
                // standard row is visible.
                comboBoxWithBind(mesonProjectGenerator.cStandardProperty, MesonProjectGeneratorCStandard.entries) { it.asNls() }
            }.visibleIf(mesonProjectGenerator.languageProperty.transform { it == MesonProjectGeneratorLanguage.C })

            row(MesonBundle.message("project.generation.panel.language.standard")) {
                comboBoxWithBind(mesonProjectGenerator.cppStandardProperty, MesonProjectGeneratorCPPStandard.entries) { it.asNls() }
            }.visibleIf(mesonProjectGenerator.languageProperty.transform { it == MesonProjectGeneratorLanguage.CPP })

            row(MesonBundle.message("project.generation.panel.type")) {
                comboBoxWithBind(mesonProjectGenerator.typeProperty, MesonProjectGeneratorType.entries) { it.label }
            }
        }
    }
}
