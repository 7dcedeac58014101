/*
 * Shows a modal dialog that asks for a zipped report file, a folder to extract it into and a
 * project name. Each text field is bound to one of the public string properties, so callers read
 * reportPath, extractPath and projectName after the dialog closes with OK.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Comparing
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import javax.swing.JComponent

internal class ClangdPrepareProjectFromReportDialog(val project: Project) : DialogWrapper(project) {
  /**
   * Both paths start empty and the project name starts as "myproject", and these values fill the
   * fields when the panel is built.
   */
  var reportPath: String = ""
  var extractPath: String = ""
  var projectName: String = "myproject"

  init {
    // Runs after the property initializers above, so createCenterPanel binds its fields to values
    // that are already set. DialogWrapper needs this call before the dialog is shown.
    init()
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      twoColumnsRow({
        label(ClangdBundle.message("clangd.extract.report.path.to.zip"))
      }, {
        // The chooser only offers files whose extension is "zip", ignoring case, so a file with no
        // extension is rejected.
        textFieldWithBrowseButton(ClangdBundle.message("clangd.extract.report.path.to.zip"), project,
                                  FileChooserDescriptorFactory.createSingleFileDescriptor().withFileFilter { file ->
                                    Comparing.equal(file.extension, "zip", false)
                                  }).bindText(::reportPath)
      })
      twoColumnsRow({
        label(ClangdBundle.message("clangd.extract.report.path.to.extract.dir"))
      }, {
        // This chooser picks a single folder, and a path typed in by hand is not checked here.
        textFieldWithBrowseButton(ClangdBundle.message("clangd.extract.report.path.to.extract.dir.title"),
                                  project,
                                  FileChooserDescriptorFactory.createSingleFolderDescriptor()).bindText(::extractPath)
      })
      twoColumnsRow({
        label(ClangdBundle.message("clangd.extract.report.project.name"))
      }, {
        textField().bindText(::projectName)
      })
    }
  }
}
