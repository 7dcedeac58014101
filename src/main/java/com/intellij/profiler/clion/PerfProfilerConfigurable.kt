/*
 * Builds the Perf profiler settings page, whose controls edit a shared
 * SimpleProfilerSettingsState. createComponent creates each control, fills it from the settings
 * and lays the controls out. isModified, reset and apply then compare, reload and write back those
 * same controls. They dereference the nullable fields with !!, so they rely on createComponent
 * having run first. String values pass through normalizeString on every path, so a null or padded
 * value is treated as its trimmed text.
 */
package com.intellij.profiler.clion

import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.emptyText
import com.intellij.profiler.dtrace.SimpleProfilerSettingsState
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.fields.IntegerField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

class PerfProfilerConfigurable(protected val settings: SimpleProfilerSettingsState) : SearchableConfigurable {
    companion object {
        /**
         * Returned by getId as the identifier of this configurable.
         */
        const val ID = "dynamic.analysis.tools.profiler"
    }

    private val profilerName = "Perf"

    override fun getId(): String = ID

    override fun getDisplayName(): String = profilerMessage("perf.profiler.configurable.name")

    override fun getHelpTopic(): String = "procedures.profiler"

    /**
     * These nullable controls stay null until createComponent assigns them. The output directory
     * field is created eagerly and then replaced there.
     */
    private var profilerPathTextField: TextFieldWithBrowseButton? = null
    private var frequencyTextField: IntegerField? = null
    private var outputDirectoryTextField: TextFieldWithBrowseButton = TextFieldWithBrowseButton()
    private var deleteOutputOnExitCheckBox: JBCheckBox? = null
    private var processInlineFunctions: JBCheckBox? = null

    override fun createComponent(): JComponent {
        // Accepts whole numbers from 0 to Int.MAX_VALUE. Both the shown value and the default
        // value start at the stored frequency.
        frequencyTextField = IntegerField(null, 0, Int.MAX_VALUE).apply {
            value = settings.samplingFrequency
            defaultValue = settings.samplingFrequency
        }
        profilerPathTextField = TextFieldWithBrowseButton().apply {
            // A null stored path is shown as an empty field.
            text = settings.executablePath ?: ""
            addActionListener(
                BrowseFilesListener(
                    textField,
                    profilerMessage("profiler.executable.dialog.title", profilerName),
                    "",
                    FileChooserDescriptorFactory.createSingleFileDescriptor(),
                )
            )
        }
        outputDirectoryTextField = TextFieldWithBrowseButton().apply {
            // The placeholder appears only while the field is empty, for example when no output
            // directory is stored.
            emptyText.text = profilerMessage("profiler.data.default.output.directory.placeholder")
            text = settings.outputDirectory ?: ""
            addActionListener(
                BrowseFilesListener(
                    textField,
                    profilerMessage("profiler.browse.directory.dialog.title"),
                    "",
                    FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                )
            )
        }
        return panel {
            row(profilerMessage("profiler.executable.label", profilerName)) {
                cell(profilerPathTextField!!)
                    .align(AlignX.FILL)
            }
            row(profilerMessage("profiler.sampling.frequency.label")) {
                cell(frequencyTextField!!)
                    .comment(profilerMessage("profiler.sampling.frequency.note"))
                    .align(AlignX.FILL)
            }
            row(profilerMessage("profiler.output.directory.label")) {
                cell(outputDirectoryTextField)
                    .align(AlignX.FILL)
            }
            row {
                // The checkbox component is kept so the other methods can read and set its state.
                deleteOutputOnExitCheckBox = checkBox(profilerMessage("profiler.delete.files.on.exit.checkbox"))
                    .selected(settings.deleteOutputOnExit)
                    .component
            }
            row {
                processInlineFunctions = checkBox(profilerMessage("profiler.show.inline.functions"))
                    .comment(profilerMessage("profiler.show.inline.functions.hint"))
                    .align(AlignX.FILL)
                    .selected(settings.processInlineFunctions)
                    .component
            }
        }
    }

    /**
     * Reports a change if any one control differs from the stored value. For example, a stored
     * path of null and an empty field compare as "" and "", so they count as equal. A stored "
     * /opt/perf " and a typed "/opt/perf" also count as equal.
     */
    override fun isModified(): Boolean {
        // String properties are compared after surrounding whitespace is trimmed
        return normalizeString(settings.executablePath) != normalizeString(profilerPathTextField!!.text) ||
            settings.samplingFrequency != frequencyTextField!!.value ||
            normalizeString(settings.outputDirectory) != normalizeString(outputDirectoryTextField.text) ||
            settings.deleteOutputOnExit != deleteOutputOnExitCheckBox!!.isSelected ||
            settings.processInlineFunctions != processInlineFunctions!!.isSelected
    }

    /**
     * Overwrites every control with the stored values and discards unsaved edits. Strings are
     * shown trimmed.
     */
    override fun reset() {
        profilerPathTextField!!.text = normalizeString(settings.executablePath)
        frequencyTextField!!.value = settings.samplingFrequency
        outputDirectoryTextField.text = normalizeString(settings.outputDirectory)
        deleteOutputOnExitCheckBox!!.isSelected = settings.deleteOutputOnExit
        processInlineFunctions!!.isSelected = settings.processInlineFunctions
    }

    override fun apply() {
        // A blank field is stored as an empty string, never as null, so a null setting becomes ""
        // after the first apply.
        settings.executablePath = normalizeString(profilerPathTextField!!.text)
        settings.samplingFrequency = frequencyTextField!!.value
        settings.outputDirectory = normalizeString(outputDirectoryTextField.text)
        settings.deleteOutputOnExit = deleteOutputOnExitCheckBox!!.isSelected
        settings.processInlineFunctions = processInlineFunctions!!.isSelected

        // Keeps the field's default value in step with the frequency just saved.
        frequencyTextField!!.defaultValue = settings.samplingFrequency
    }

    /**
     * Turns null into "" and trims any other value, for example " x " into "x".
     */
    private fun normalizeString(str: String?): String = str?.trim() ?: ""
}
