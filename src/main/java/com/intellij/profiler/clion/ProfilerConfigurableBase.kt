/*
 * Builds a settings form that edits a shared SimpleProfilerSettingsState: executable path,
 * sampling frequency, output directory and a delete-on-exit flag. createComponent must run before
 * isModified, reset or apply, because it creates the fields those methods dereference with !!.
 * Calling them earlier throws a NullPointerException. Path strings pass through normalizeString on
 * every comparison and write, so null and surrounding whitespace are treated like an empty value.
 * apply copies the form into settings, and reset copies settings back into the form.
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

/**
 * Base settings panel for configuring a profiler's executable path, sampling frequency and output options.
 */
@Suppress("DEPRECATION")
abstract class ProfilerConfigurableBase(
  private val profilerName: String,
  protected val settings: SimpleProfilerSettingsState,
) : SearchableConfigurable {

  override fun getDisplayName(): String = profilerMessage("profiler.configurable.name")

  override fun getHelpTopic(): String? = "procedures.profiler"

  private var profilerPathTextField: TextFieldWithBrowseButton? = null
  private var frequencyTextField: IntegerField? = null
  /**
   * Unlike the other fields, this one is created eagerly, so it is never null, but createComponent
   * replaces it with a new instance.
   */
  private var outputDirectoryTextField: TextFieldWithBrowseButton = TextFieldWithBrowseButton()
  private var deleteOutputOnExitCheckBox: JBCheckBox? = null

  override fun getId(): String {
    return ID
  }

  override fun createComponent(): JComponent {
    // The field accepts values from 0 up to Int.MAX_VALUE, and its default mirrors the currently
    // saved frequency.
    frequencyTextField = IntegerField(null, 0, Int.MAX_VALUE).apply {
      value = settings.samplingFrequency
      defaultValue = settings.samplingFrequency
    }

    profilerPathTextField = TextFieldWithBrowseButton()
    // A null stored path is shown as an empty field.
    profilerPathTextField!!.text = settings.executablePath ?: ""
    profilerPathTextField!!.addActionListener(
      BrowseFilesListener(profilerPathTextField!!.textField, profilerMessage("profiler.executable.dialog.title", profilerName), "", FileChooserDescriptorFactory.createSingleFileDescriptor())
    )

    outputDirectoryTextField = TextFieldWithBrowseButton()
    // The placeholder is visible only while the field is empty, that is, when no output directory
    // is stored.
    outputDirectoryTextField.emptyText.text = profilerMessage("profiler.data.default.output.directory.placeholder")

    outputDirectoryTextField.text = settings.outputDirectory ?: ""
    val directoryListener = BrowseFilesListener(outputDirectoryTextField.textField, profilerMessage("profiler.browse.directory.dialog.title"), "", FileChooserDescriptorFactory.createSingleFolderDescriptor())
    outputDirectoryTextField.addActionListener(directoryListener)

    return panel {
      row(profilerMessage("profiler.executable.label", profilerName)) {
        cell(profilerPathTextField!!).align(AlignX.FILL)
      }
      row(profilerMessage("profiler.sampling.frequency.label")) {
        cell(frequencyTextField!!)
          .comment(profilerMessage("profiler.sampling.frequency.note"))
          .align(AlignX.FILL)
      }
      row(profilerMessage("profiler.output.directory.label")) {
        cell(outputDirectoryTextField).align(AlignX.FILL)
      }
      row {
        // The checkbox is taken from the DSL cell so that isModified, reset and apply can read it
        // later.
        deleteOutputOnExitCheckBox = checkBox(profilerMessage("profiler.delete.files.on.exit.checkbox"))
          .applyToComponent { isSelected = settings.deleteOutputOnExit }
          .component
      }
    }
  }

  override fun isModified(): Boolean {
    // Normalizing makes a null stored path and a field containing "  " both compare as "", so the
    // form is not reported as modified.
    return normalizeString(settings.executablePath) != normalizeString(profilerPathTextField!!.text) ||
           settings.samplingFrequency != frequencyTextField!!.value ||
           normalizeString(settings.outputDirectory) != normalizeString(outputDirectoryTextField.text) ||
           settings.deleteOutputOnExit != deleteOutputOnExitCheckBox!!.isSelected
  }

  override fun reset() {
    profilerPathTextField!!.text = normalizeString(settings.executablePath)
    frequencyTextField!!.value = settings.samplingFrequency
    outputDirectoryTextField.text = normalizeString(settings.outputDirectory)
    deleteOutputOnExitCheckBox!!.isSelected = settings.deleteOutputOnExit
  }

  override fun apply() {
    // A blank field is saved as "" rather than null, and "  /opt/x " is saved as "/opt/x".
    settings.executablePath = normalizeString(profilerPathTextField!!.text)
    settings.samplingFrequency = frequencyTextField!!.value
    settings.outputDirectory = normalizeString(outputDirectoryTextField.text)
    settings.deleteOutputOnExit = deleteOutputOnExitCheckBox!!.isSelected
    // This keeps the field's default in step with the frequency just saved.
    frequencyTextField!!.defaultValue = settings.samplingFrequency
  }

  /**
   * Trims the string and maps null to "", so every path comparison and write sees the same form.
   */
  private fun normalizeString(str: String?): String {
    return (str?.trim() ?: "")
  }

  companion object {
    const val ID = "dynamic.analysis.tools.profiler"
  }
}
