/*
 * A profiler settings page that edits a shared SimpleProfilerSettingsState. createComponent builds
 * Swing fields filled from that state, including the collapsible advanced-options panel.
 * isModified compares the fields with the state, reset copies the state back into the fields, and
 * apply writes the fields into the state. The four field properties are set only while
 * createComponent runs. The other three methods dereference them with !!, so they throw if called
 * before the component exists.
 */
package com.intellij.profiler.clion

import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.ui.HideableTitledPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.panel

import javax.swing.JComponent
import javax.swing.JPanel

abstract class ProfilerConfigurableBase(private val profilerName: String, protected val settings: SimpleProfilerSettingsState)
    : SearchableConfigurable {

    /**
     * These stay null until createComponent (directly, or through createAdvancedOptionsPanel)
     * assigns them.
     */
    protected var profilerPathTextField: JBTextField? = null
    protected var frequencyTextField: IntegerField? = null
    protected var outputDirectoryTextField: JBTextField? = null
    protected var deleteOutputOnExitCheckBox: JBCheckBox? = null

    companion object {
        const val ID: String = "dynamic.analysis.tools.profiler"
    }

    override fun getId(): String = ID

    override fun getDisplayName() = profilerMessage("profiler.configurable.name")

    override fun getHelpTopic() = "procedures.profiler"

    override fun createComponent(): JComponent? {
        profilerPathTextField = JBTextField(settings.executablePath)
        // The field accepts integers from 0 to Integer.MAX_VALUE. Its defaultValue starts at the
        // stored frequency, and apply refreshes it after each save.
        frequencyTextField = IntegerField(null, 0, Integer.MAX_VALUE).apply {
            value = settings.samplingFrequency
            defaultValue = settings.samplingFrequency
        }
        // The browse button opens a single-file chooser bound to profilerPathTextField, so a
        // picked file fills the same field that isModified and apply read.
        val executableField = TextFieldWithBrowseButton(profilerPathTextField,
                BrowseFilesListener(profilerPathTextField,
                        profilerMessage("profiler.executable.dialog.title", profilerName),
                        "",
                        FileChooserDescriptorFactory.createSingleFileDescriptor()))

        // This call is made before the panel is returned because it also assigns
        // outputDirectoryTextField and deleteOutputOnExitCheckBox, which isModified, reset and
        // apply dereference.
        val advancedOptionsPanel = createAdvancedOptionsPanel()

        return panel {
            row(profilerMessage("profiler.executable.label", profilerName)) {
                executableField(comment = profilerMessage("profiler.jump.to.source.min.version.hint"))
            }
            row(profilerMessage("profiler.sampling.frequency.label")) {
                frequencyTextField!!(comment = profilerMessage("profiler.sampling.frequency.note"))
            }
            row {
                advancedOptionsPanel(CCFlags.growX)
            }
        }
    }

    override fun isModified(): Boolean {
        // The result is true as soon as any of the four fields differs from the stored state. An
        // empty frequency field gives a null value, which never equals the stored Int. For
        // example, stored 1000 with a cleared field counts as modified.
        return settings.executablePath != profilerPathTextField!!.text ||
                settings.samplingFrequency != frequencyTextField!!.value?.toInt() ||
                settings.outputDirectory != outputDirectoryTextField!!.text ||
                settings.deleteOutputOnExit != deleteOutputOnExitCheckBox!!.isSelected
    }

    override fun reset() {
        profilerPathTextField!!.text = settings.executablePath
        frequencyTextField!!.value = settings.samplingFrequency
        outputDirectoryTextField!!.text = settings.outputDirectory
        deleteOutputOnExitCheckBox!!.isSelected = settings.deleteOutputOnExit
    }

    override fun apply() {
        settings.executablePath = profilerPathTextField!!.text
        settings.samplingFrequency = frequencyTextField!!.value
        settings.outputDirectory = outputDirectoryTextField!!.text
        settings.deleteOutputOnExit = deleteOutputOnExitCheckBox!!.isSelected
        // This keeps the field's default in step with the frequency just saved, matching how
        // createComponent initialised it.
        frequencyTextField!!.defaultValue = settings.samplingFrequency
    }

    private fun createAdvancedOptionsPanel(): JPanel {
        outputDirectoryTextField = JBTextField(settings.outputDirectory)
        // The output folder uses a folder-only chooser, unlike the single-file chooser used for
        // the executable path.
        val outputDirectoryFieldWithBrowseButton = TextFieldWithBrowseButton(outputDirectoryTextField,
                BrowseFilesListener(outputDirectoryTextField,
                        profilerMessage("profiler.browse.directory.dialog.title"),
                        "",
                        FileChooserDescriptorFactory.createSingleFolderDescriptor()))

        deleteOutputOnExitCheckBox = JBCheckBox(profilerMessage("profiler.delete.files.on.exit.checkbox"),
                settings.deleteOutputOnExit)

        // The output-directory row and the delete-on-exit checkbox are wrapped in a titled panel
        // that the user can hide or show.
        return HideableTitledPanel(profilerMessage("profiler.advanced.options.title"), false,
                panel {
                    row(profilerMessage("profiler.output.directory.label")) {
                        outputDirectoryFieldWithBrowseButton()
                    }
                    row {
                        deleteOutputOnExitCheckBox!!()
                    }
                }, false)
    }
}
