/*
 * A settings page for Valgrind that edits the executable path, the analysis options and a list of
 * suppression files, all read from and written to ValgrindSettings. The form keeps its own working
 * copy of the suppression list and mirrors it into a list model that the Swing list displays. The
 * add and remove actions change both lists together, so their indexes stay aligned. isModified
 * compares the form with the stored settings, apply writes the form back, and reset reloads it.
 * createComponent must run before reset, because reset refills the list model that createComponent
 * creates.
 */
package com.intellij.cidr.profiling.valgrind

import com.intellij.cidr.profiling.CidrProfilingBundle
import com.intellij.ide.util.BrowseFilesListener
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.text.Strings
import com.intellij.ui.AnActionButton
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.panel
import java.awt.BorderLayout
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class ValgrindConfigurable : SearchableConfigurable {
  private val mySettings = ValgrindSettings.getInstance()
  private val myValgrindPathTextFieldWithBrowseButton: TextFieldWithBrowseButton = TextFieldWithBrowseButton()
  private val myCommandLineEditor = RawCommandLineEditor()
  private var mySuppressionListModel: DefaultListModel<String>? = null
  /**
   * Working copy of the stored suppression list, copied at construction so edits here do not touch
   * the settings until apply.
   */
  private var mySuppressionFiles: MutableList<String> = ArrayList(mySettings.suppressionFiles)

  override fun getId() = "dynamic.analysis.tools.valgrind"

  override fun getDisplayName() = CidrProfilingBundle.message("dynamic.analysis.tools.valgrind.configurable.name")

  override fun getHelpTopic() = "Valgrind"

  override fun createComponent(): JComponent {
    myValgrindPathTextFieldWithBrowseButton.text = mySettings.valgrindPath
    val descriptor = FileChooserDescriptorFactory.createSingleFileOrExecutableAppDescriptor()
    val listener = BrowseFilesListener(
      myValgrindPathTextFieldWithBrowseButton.textField,
      CidrProfilingBundle.message("valgrind.configurable.executable.dialog.title"),
      "",
      descriptor
    )
    // The listener opens a file chooser and writes the chosen path into the text field, bypassing
    // manual typing.
    myValgrindPathTextFieldWithBrowseButton.addActionListener(listener)

    return panel {
      row(CidrProfilingBundle.message("valgrind.configurable.executable.label")) {
        cell(myValgrindPathTextFieldWithBrowseButton).align(AlignX.FILL)
      }.bottomGap(BottomGap.SMALL)
      row(CidrProfilingBundle.message("valgrind.confugurable.analysisOptions.label")) {
        cell(myCommandLineEditor)
          .comment(Strings.escapeXmlEntities(CidrProfilingBundle.message("valgrind.argument.hint")), 90)
          .align(AlignX.FILL)
      }.bottomGap(BottomGap.MEDIUM)
      row {
        cell(createSuppressionFilesPanel()).align(AlignX.FILL)
      }
    }
  }

  /**
   * Any single differing value marks the page as modified; the suppression lists are compared
   * element by element in order.
   */
  override fun isModified() = myValgrindPathTextFieldWithBrowseButton.text != mySettings.valgrindPath
                              || myCommandLineEditor.text != mySettings.analysisOptions
                              || mySuppressionFiles != mySettings.suppressionFiles

  @Throws(ConfigurationException::class)
  override fun apply() {
    mySettings.valgrindPath = myValgrindPathTextFieldWithBrowseButton.text
    mySettings.analysisOptions = myCommandLineEditor.text
    // Hands over a copy of the working list, so later edits in this form stay out of the stored
    // settings until the next apply.
    mySettings.suppressionFiles = ArrayList(mySuppressionFiles)
  }

  override fun reset() {
    myValgrindPathTextFieldWithBrowseButton.text = mySettings.valgrindPath
    myCommandLineEditor.text = mySettings.analysisOptions
    // A fresh copy replaces the working list, and the model is then rebuilt from it so the view
    // drops any unsaved adds or removes.
    mySuppressionFiles = ArrayList(mySettings.suppressionFiles)
    resetSuppressionFilesModel()
  }

  private fun createSuppressionFilesPanel(): JPanel {
    val panel = JPanel(BorderLayout())
    // The model is created only here, so resetSuppressionFilesModel relies on createComponent
    // having run first.
    mySuppressionListModel = DefaultListModel()
    for (suppressionFile in mySuppressionFiles) {
      mySuppressionListModel!!.addElement(suppressionFile)
    }
    val suppressionFilesList = JBList(mySuppressionListModel!!)
    suppressionFilesList.emptyText.text = CidrProfilingBundle.message("valgrind.configurable.no.suppression.files")
    suppressionFilesList.selectionMode = ListSelectionModel.SINGLE_SELECTION
    suppressionFilesList.visibleRowCount = 5

    val decorator = ToolbarDecorator.createDecorator(suppressionFilesList)
      .setAddAction { button: AnActionButton? ->
        val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()
        // The descriptor allows a single file, so only files[0] is used; the same path can be
        // added more than once, since no duplicate check is made.
        FileChooser.chooseFiles(descriptor, null, null) { files ->
          val filePath = files[0].path
          mySuppressionListModel!!.addElement(filePath)
          mySuppressionFiles.add(filePath)
        }
      }
      .setRemoveAction { button: AnActionButton? ->
        val selectedIndex = suppressionFilesList.selectedIndex
        mySuppressionListModel!!.remove(selectedIndex)
        mySuppressionFiles.removeAt(selectedIndex)
      }
      .setButtonComparator(CommonActionsPanel.Buttons.ADD.text, CommonActionsPanel.Buttons.REMOVE.text)
    // Places the add and remove buttons to the right of the list instead of above it.
    decorator.setToolbarPosition(ActionToolbarPosition.RIGHT)

    panel.add(JLabel(CidrProfilingBundle.message("valgrind.configurable.add.suppression.files.label")), BorderLayout.NORTH)
    panel.add(decorator.createPanel(), BorderLayout.CENTER)

    return panel
  }

  private fun resetSuppressionFilesModel() {
    // Clears the model and refills it in working-list order, so the view's indexes match
    // mySuppressionFiles again.
    mySuppressionListModel!!.removeAllElements()
    for (suppressionFile in mySuppressionFiles) {
      mySuppressionListModel!!.addElement(suppressionFile)
    }
  }
}
