/*
 * Builds the Valgrind settings page with the executable path, the analysis options and a list of
 * suppression files. The widgets edit working copies; isModified compares them with
 * ValgrindSettings, apply writes them back and reset reloads them. Suppression files are held
 * twice, in mySuppressionFiles and in the Swing list model, and the add and remove actions change
 * both at the same index. createComponent must run before reset, because reset rebuilds the model
 * that createSuppressionFilesPanel creates.
 */
package com.jetbrains.cidr.cpp.valgrind

import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.text.Strings
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.CLionProfilingBundle

import java.awt.BorderLayout

import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class ValgrindConfigurable : SearchableConfigurable {
  private val mySettings = ValgrindSettings.getInstance()

  private var myValgrindPathTextFieldWithBrowseButton = TextFieldWithBrowseButton()
  /**
   * Working copy made with ArrayList, so edits in the dialog leave the settings list alone until
   * apply.
   */
  private var mySuppressionFiles = ArrayList(mySettings.suppressionFiles)

  /**
   * Stays null until createSuppressionFilesPanel runs; resetSuppressionFilesModel dereferences it
   * with !!.
   */
  private var mySuppressionListModel: DefaultListModel<String>? = null

  override fun getId(): String {
    return "dynamic.analysis.tools.valgrind"
  }

  override fun getDisplayName(): String {
    return CLionProfilingBundle.message("dynamic.analysis.tools.valgrind.configurable.name")
  }

  val myCommandLineEditor = RawCommandLineEditor()

  override fun createComponent(): JComponent {
    // Fills the field from the stored path before the browse listener is attached.
    myValgrindPathTextFieldWithBrowseButton.text = mySettings.getValgrindPath()
    val listenerFileDescriptor = FileChooserDescriptorFactory.createSingleFileOrExecutableAppDescriptor()
    val listener = BrowseFilesListener(myValgrindPathTextFieldWithBrowseButton.textField,
                                       CLionProfilingBundle.message("valgrind.configurable.executable.dialog.title"),
                                       "", listenerFileDescriptor)
    // The browse button opens a single-file or executable chooser and writes the chosen path into
    // the text field.
    myValgrindPathTextFieldWithBrowseButton.addActionListener(listener)

    return panel {
      row(CLionProfilingBundle.message("valgrind.configurable.executable.label")) {
        cell(myValgrindPathTextFieldWithBrowseButton).align(AlignX.FILL)
      }.bottomGap(BottomGap.SMALL)

      row(CLionProfilingBundle.message("valgrind.confugurable.analysisOptions.label")) {
        // The hint is escaped because the row comment is rendered as markup, not plain text.
        cell(myCommandLineEditor).comment(Strings.escapeXmlEntities(CLionProfilingBundle.message("valgrind.argument.hint")), 90).align(AlignX.FILL)
      }.bottomGap(BottomGap.MEDIUM)

      row {
        cell(createSuppressionFilesPanel()).align(AlignX.FILL)
      }
    }
  }

  /**
   * List inequality compares elements in order, so reordering the same files also counts as a
   * change.
   */
  override fun isModified(): Boolean {
    return (myValgrindPathTextFieldWithBrowseButton.text != mySettings.getValgrindPath()) ||
           (myCommandLineEditor.text != mySettings.analysisOptions) || (mySuppressionFiles != mySettings.suppressionFiles)
  }

  @Throws(ConfigurationException::class)
  override fun apply() {
    mySettings.valgrindPath = myValgrindPathTextFieldWithBrowseButton.text
    mySettings.analysisOptions = myCommandLineEditor.text
    mySettings.suppressionFiles = mySuppressionFiles
  }

  override fun reset() {
    myValgrindPathTextFieldWithBrowseButton.text = mySettings.getValgrindPath()
    myCommandLineEditor.text = mySettings.analysisOptions
    // Takes a fresh copy so that edits discarded by reset cannot leak into the stored list.
    mySuppressionFiles = ArrayList(mySettings.suppressionFiles)
    // Throws on the !! inside if the panel was never built, since the model is created only there.
    resetSuppressionFilesModel()
  }

  @Suppress("DuplicatedCode")
  fun createSuppressionFilesPanel(): JPanel {
    val panel = JPanel(BorderLayout())
    mySuppressionListModel = DefaultListModel()
    // Seeds the model in the same order as the working list, so a list index and a model index
    // name the same file.
    for (suppressionFile in mySuppressionFiles) {
      mySuppressionListModel!!.addElement(suppressionFile)
    }
    val suppressionFilesList = JBList(mySuppressionListModel!!)
    suppressionFilesList.emptyText.text = CLionProfilingBundle.message("valgrind.configurable.no.suppression.files")
    suppressionFilesList.selectionMode = ListSelectionModel.SINGLE_SELECTION
    // The list shows five rows before it scrolls.
    suppressionFilesList.visibleRowCount = 5

    val decorator = ToolbarDecorator
      .createDecorator(suppressionFilesList)
      .setAddAction {
        // Appends the path of the first chosen file to both the model and the working list, which
        // keeps their indices aligned.
        FileChooser.chooseFiles(FileChooserDescriptorFactory.createSingleFileDescriptor(), null, null) { files ->
          val filePath = files[0].path

          mySuppressionListModel!!.addElement(filePath)
          mySuppressionFiles.add(filePath)
        }
      }
      .setRemoveAction {
        // Single selection mode means one index; removing it from both structures keeps them in
        // step.
        val selectedIndex = suppressionFilesList.selectedIndex

        mySuppressionListModel!!.remove(selectedIndex)
        mySuppressionFiles.removeAt(selectedIndex)
      }
      .setButtonComparator(CommonActionsPanel.Buttons.ADD.text, CommonActionsPanel.Buttons.REMOVE.text)
    decorator.setToolbarPosition(ActionToolbarPosition.RIGHT)

    panel.add(JLabel(CLionProfilingBundle.message("valgrind.configurable.add.suppression.files.label")), BorderLayout.NORTH)
    panel.add(decorator.createPanel(), BorderLayout.CENTER)

    return panel
  }

  /**
   * Rebuilds the model from the working list after reset replaced it, in the same order.
   */
  private fun resetSuppressionFilesModel() {
    mySuppressionListModel!!.removeAllElements()
    for (suppressionFile in mySuppressionFiles) {
      mySuppressionListModel!!.addElement(suppressionFile)
    }
  }

  override fun getHelpTopic(): String {
    return "Valgrind"
  }
}
