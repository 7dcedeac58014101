/*
 * Modal dialog that asks for a folder, validates it and hands it to downloadQtRenderers. init()
 * builds the panel through createCenterPanel, which assigns the lateinit field, icon and status
 * pane that doOKAction later uses. Pressing OK disables the button, shows a spinner and launches a
 * coroutine in the app service's scope that runs the download on the IO dispatcher. It then
 * returns to the EDT to close on success, or to show a warning and re-enable OK. Cancel stops a
 * running job.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.text
import com.intellij.util.SystemProperties
import com.intellij.util.containers.isEmpty
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.execution.CidrDebuggerAppService
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CidrDownloadQtRenderersDialog(initialDownloadDir: String) : DialogWrapper(null, true) {
  /**
   * Replaced by a default when blank and by the trimmed field text on OK, so after an OK exit it
   * holds the folder that was used.
   */
  var downloadDir = initialDownloadDir

  private lateinit var downloadDirField: TextFieldWithBrowseButton
  private lateinit var statusIcon: JLabel
  private lateinit var statusText: JEditorPane

  /**
   * Holds the last launched download so doCancelAction can stop it; cleared on success.
   */
  private var downloadJob: Job? = null

  init {
    if (downloadDir.isBlank()) {
      // A blank initial value falls back to a versioned folder under the user's home, stored as an
      // absolute path.
      val path = Path.of(SystemProperties.getUserHome()).resolve("qt-debugger-v15.0.1")
      downloadDir = path.toAbsolutePath().toString()
    }

    title = message("debug.settings.qtRenderersDownloadDialog.title")
    setOKButtonText(message("debug.settings.qtRenderersDownloadDialog.okButton"))
    // Calls createCenterPanel, assigning the lateinit fields doOKAction relies on.
    init()
  }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        downloadDirField = textFieldWithBrowseButton(FileChooserDescriptorFactory.createSingleFolderDescriptor())
          .label(message("debug.settings.qtRenderersDownloadDialog.downloadDirLabel"))
          .text(downloadDir)
          .addValidationRule(message("debug.settings.qtRenderersDownloadDialog.downloadDirMissing")) { it.text.isBlank() }
          .addValidationRule(message("debug.settings.qtRenderersDownloadDialog.downloadDirInvalidPath")) {
            // Path.of throws for text the file system cannot parse, which marks the field invalid.
            try {
              Path.of(it.text)
              false
            }
            catch (e: InvalidPathException) {
              true
            }
          }
          .addValidationRule(message("debug.settings.qtRenderersDownloadDialog.downloadDirIsNotEmpty")) {
            // Only an existing folder with at least one entry fails; a missing folder passes, and
            // so does any I/O error, such as the path being a file, since the catch returns false.
            try {
              val path = Path.of(it.text)
              // use closes the directory stream after checking for one entry.
              Files.exists(path) && Files.list(path).use { !it.isEmpty() }
            }
            catch (e: Exception) {
              false
            }
          }
          .resizableColumn()
          .align(AlignX.FILL)
          .component
      }

      row {
        // An empty icon and blank comment reserve the status row that doOKAction fills.
        statusIcon = icon(AllIcons.Empty).gap(RightGap.SMALL).component
        statusText = comment("").component
      }
    }.apply {
      preferredSize = JBUI.size(500, 0)
    }
  }

  override fun doOKAction() {
    // Disabled so a second press cannot start another download; re-enabled only after failure.
    okAction.isEnabled = false
    statusIcon.icon = AnimatedIcon.Default()
    statusText.text = message("debug.settings.qtRenderersDownloadDialog.downloading")

    downloadDir = downloadDirField.text.trim()
    val service = ApplicationManager.getApplication().getService(CidrDebuggerAppService::class.java)
                  ?: throw RuntimeException("Cannot find service ${CidrDebuggerAppService::class.java.name} (classloader=${CidrDebuggerAppService::class.java.classLoader}, client=${ClientId.currentOrNull})")
    // Runs on the EDT with the dialog's modality so status updates reach the open modal dialog.
    downloadJob = service.coroutineScope.launch(Dispatchers.EDT + ModalityState.current().asContextElement()) {
      // The download runs on IO; exceptions are logged and reported as false.
      val success = withContext(Dispatchers.IO) {
        try {
          val path = Path.of(downloadDir)
          downloadQtRenderers(path)
          true
        }
        catch (e: Exception) {
          CidrDebuggerLog.LOG.warn("Failed to download qt renderers", e)
          false
        }
      }

      if (success) {
        downloadJob = null
        // OK_EXIT_CODE lets the caller read downloadDir.
        close(DialogWrapper.OK_EXIT_CODE)
      }
      else {
        statusIcon.icon = AllIcons.General.Warning
        statusText.text = message("debug.settings.qtRenderersDownloadDialog.downloadFailed",
                                  "https://github.com/qt-creator/qt-creator/tree/v15.0.1/share/qtcreator/debugger")
        // Re-enabled so the user can retry, possibly with another folder.
        okAction.isEnabled = true
      }
    }
  }

  override fun doCancelAction() {
    // Stops an unfinished download; does nothing if OK was never pressed.
    downloadJob?.cancel()
    super.doCancelAction()
  }
}
