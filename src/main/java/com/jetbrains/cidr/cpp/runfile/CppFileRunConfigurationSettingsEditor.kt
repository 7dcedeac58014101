/*
 * Builds the settings form for a run configuration that compiles and runs one C++ source file, and
 * copies values between that form and the configuration's options. Four text values live in
 * properties of one PropertyGraph: createEditor binds widgets to them, resetEditorFrom fills them,
 * and applyEditorTo reads them back. The three sub-panels are lateinit fields assigned only inside
 * createEditor, so the component must be built before reset or apply runs.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.ui.CommonProgramParametersPanel
import com.intellij.execution.ui.ProgramInputRedirectPanel
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.bind
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.textFieldWithBrowseButton
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBox
import com.jetbrains.cidr.cpp.toolchains.toolchainComboBox
import com.jetbrains.cidr.ui.ConsoleOptionsPanel
import javax.swing.JComponent

class CppFileRunConfigurationSettingsEditor(private val project: Project)
    : SettingsEditor<CppFileRunConfiguration>() {
    private lateinit var commonProgramParametersPanel: CommonProgramParametersPanel
    private lateinit var consoleOptionsPanel: ConsoleOptionsPanel
    private lateinit var programInputRedirectPanel: ProgramInputRedirectPanel

    private val propertyGraph = PropertyGraph()
    private val sourceFileProperty = propertyGraph.lazyProperty { "" }
    private val compilerOptionsProperty = propertyGraph.lazyProperty { "" }
    /**
     * Unlike the other three values, the toolchain name stays nullable, so a missing name
     * round-trips as null instead of becoming an empty string.
     */
    private val toolchainNameProperty = propertyGraph.lazyProperty<String?> { null }
    private val compilerFileProperty = propertyGraph.lazyProperty { "" }

    /**
     * These read-only delegates return the current property value, which is how applyEditorTo sees
     * edits made through the bound widgets.
     */
    private val sourceFile by sourceFileProperty
    private val compilerOptions by compilerOptionsProperty
    private val toolchainName by toolchainNameProperty
    private val compilerFile by compilerFileProperty

    override fun resetEditorFrom(s: CppFileRunConfiguration) {
        // A null option is shown as an empty field, so after reset and apply it is stored as ""
        // rather than null.
        sourceFileProperty.set(s.options.sourceFile ?: "")
        compilerOptionsProperty.set(s.options.compilerOptions ?: "")
        toolchainNameProperty.set(s.options.toolchainName)
        compilerFileProperty.set(s.options.compilerFile ?: "")
        // The sub-panels read their own settings straight from the configuration, not through the
        // property graph.
        commonProgramParametersPanel.reset(s)
        programInputRedirectPanel.reset(s)
        consoleOptionsPanel.reset(s)
    }

    override fun applyEditorTo(cppFileRunConfiguration: CppFileRunConfiguration) {
        cppFileRunConfiguration.options.sourceFile = sourceFile
        cppFileRunConfiguration.options.compilerOptions = compilerOptions
        cppFileRunConfiguration.options.toolchainName = toolchainName
        cppFileRunConfiguration.options.compilerFile = compilerFile
        commonProgramParametersPanel.applyTo(cppFileRunConfiguration)
        programInputRedirectPanel.applyTo(cppFileRunConfiguration)
        consoleOptionsPanel.applyTo(cppFileRunConfiguration)
        // Target and configuration data are regenerated from the options just written; when
        // generation returns null, the previously set data is left unchanged.
        cppFileRunConfiguration.generateBuildTargetAndConfigurationData()?.let { cppFileRunConfiguration.setTargetAndConfigurationData(it) }
    }

    override fun createEditor(): JComponent = panel {
            row(CLionRunFileBundle.message("label.toolchain")) {
                toolchainComboBox(this, toolchainNameProperty, CPPToolchainsComboBox())
                    .align(AlignX.FILL)
                    .applyToComponent {
                        // The combo box becomes a child disposable of this editor, so it is
                        // disposed together with the editor.
                        Disposer.register(this@CppFileRunConfigurationSettingsEditor, this)
                    }
                    .component
            }

            row(CLionRunFileBundle.message("label.source.file")) {
                textFieldWithBrowseButton(CLionRunFileBundle.message("dialog.title.select.source.file"), project)
                    .align(AlignX.FILL)
                    .bindText(sourceFileProperty)
            }

            row(CLionRunFileBundle.message("label.compiler.options")) {
                // The compiler options text field is bound both ways to its property, so typing
                // updates compilerOptions.
                commandLineEditor(this).align(AlignX.FILL).component.textField.bind(compilerOptionsProperty)
            }

            row {
                // Assigning here, inside the row builder, is what initializes the lateinit field
                // used by reset and apply.
                commonProgramParametersPanel = commonProgramParametersPanel(this).align(Align.FILL).component
            }

            row {
                programInputRedirectPanel = programInputRedirectPanel(this).align(Align.FILL).component
            }

            // Compiler path and console options sit in a collapsible group, but they are still
            // reset and applied like the other fields.
            collapsibleGroup(CLionRunFileBundle.message("group.additional.options")) {
                row(CLionRunFileBundle.message("compiler.path")) {
                    textFieldWithBrowseButton(CLionRunFileBundle.message("dialog.title.select.compiler"), project)
                        .align(AlignX.FILL)
                        .bindText(compilerFileProperty)
                }

                row {
                    consoleOptionsPanel = consoleOptionsPanel(this).align(Align.FILL).component
                }
            }
        }
}
