/*
 * Builds the coverage settings panel for the gcov, llvm-cov and llvm-profdata executable paths.
 * createComponent creates one text field per tool, seeded from the application-wide
 * CLionCoverageSettings. It wraps each field with a file browse button and lays the three out in
 * rows under a titled border. isModified, apply and reset then compare, copy and restore text
 * between those fields and the settings.
 */
package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageOptions
import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.NlsSafe
import com.intellij.tools.ToolsBundle
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.panel
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

class CLionCoverageOptions : CoverageOptions() {
  /**
   * These fields stay null until createComponent runs. isModified, apply and reset dereference
   * them with !!, so they must only be called after the component has been created.
   */
  private var gcovExecutableTextField: JBTextField? = null
  private var llvmCovExecutableTextField: JBTextField? = null
  private var llvmProfdataExecutableTextField: JBTextField? = null

  override fun createComponent(): JComponent? {
    val settings = CLionCoverageSettings.instance

    gcovExecutableTextField = createExecutableField(settings.gcovExecutablePath)
    llvmCovExecutableTextField = createExecutableField(settings.llvmCovExecutablePath)
    llvmProfdataExecutableTextField = createExecutableField(settings.llvmProfdataExecutablePath)

    // The plain tool names are used only to fill in the title of each browse dialog.
    val gcovExecutableWithBrowseButton = createTextFieldWithBrowseButton("gcov", gcovExecutableTextField!!)
    val llvmCovExecutableWithBrowseButton = createTextFieldWithBrowseButton("llvm-cov", llvmCovExecutableTextField!!)
    val llvmProfdataExecutableWithBrowseButton = createTextFieldWithBrowseButton("llvm-profdata",
                                                                                 llvmProfdataExecutableTextField!!)

    return panel {
      row(CidrCoverageBundle.message("gcov.binary.row.title")) {
        gcovExecutableWithBrowseButton()
      }
      row(CidrCoverageBundle.message("llvm.cov.binary.row.title")) {
        llvmCovExecutableWithBrowseButton()
      }
      row(CidrCoverageBundle.message("llvm.profdata.binary.row.title")) {
        llvmProfdataExecutableWithBrowseButton()
      }
    }.withBorder(IdeBorderFactory.createTitledBorder(ToolsBundle.message("tools.settings")))
  }

  /**
   * Reports a change when any one field's text differs from its stored path, so editing a single
   * tool is enough.
   */
  override fun isModified(): Boolean {
    val settings = CLionCoverageSettings.instance
    return gcovExecutableTextField!!.text != settings.gcovExecutablePath ||
           llvmCovExecutableTextField!!.text != settings.llvmCovExecutablePath ||
           llvmProfdataExecutableTextField!!.text != settings.llvmProfdataExecutablePath
  }

  /**
   * Writes each field's text unchanged, including an empty string, into the shared settings
   * instance.
   */
  override fun apply() {
    val settings = CLionCoverageSettings.instance
    settings.gcovExecutablePath = gcovExecutableTextField!!.text
    settings.llvmCovExecutablePath = llvmCovExecutableTextField!!.text
    settings.llvmProfdataExecutablePath = llvmProfdataExecutableTextField!!.text
  }

  /**
   * Discards unsaved edits by copying the stored paths back into the fields.
   */
  override fun reset() {
    val settings = CLionCoverageSettings.instance
    gcovExecutableTextField!!.text = settings.gcovExecutablePath
    llvmCovExecutableTextField!!.text = settings.llvmCovExecutablePath
    llvmProfdataExecutableTextField!!.text = settings.llvmProfdataExecutablePath
  }

  /**
   * Attaches a listener that opens a single-file chooser and puts the selected path into the given
   * text field.
   */
  private fun createTextFieldWithBrowseButton(@NlsSafe toolName: String?, textField: JBTextField): TextFieldWithBrowseButton {
    val listener = BrowseFilesListener(textField,
                                       CidrCoverageBundle.message("tool.executable.path", toolName),
                                       "", FileChooserDescriptorFactory.createSingleFileDescriptor())
    return TextFieldWithBrowseButton(textField, listener)
  }

  private fun createExecutableField(@Nls toolPath: String?): JBTextField {
    // The placeholder shows only while the field is empty, for example when the stored path is
    // still the default empty string.
    val textField = JBTextField(toolPath)
    textField.emptyText.text = CidrCoverageBundle.message("specify.tool.path.placeholder")
    return textField
  }
}
