/*
 * Shared entry point for RML debug actions. It checks that DFA dev mode is on and finds the
 * OC-language PSI of the selected text editor. It then loads that file's DFA snapshot without
 * blocking and, only if both the load and the DFA succeeded, passes the file and its provider to
 * the subclass. Every failure ends in a message in RMLLogPanel rather than an exception.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.dfa.OCSourceGliderService
import com.jetbrains.cidr.lang.dfa.stateProvider.OCDfaSnapshot
import com.jetbrains.cidr.lang.dfa.stateProvider.OCDfaSnapshotProvider
import com.jetbrains.cidr.lang.dfa.stateProvider.TimestampedValue
import com.jetbrains.sourceglider.ManagerInstancesProvider

abstract class OCRMLRequestHandler {
  fun handle(project: Project) {
    if (!OCSourceGliderService.isDfaDevMode()) {
      log("Not in debug mode. You should enable clion.dfa.dev.mode in registry")
      return
    }

    // log returns Unit, so `return log(...)` both reports and exits.
    val file = getCurrentOCFile(project) ?: return log("Can't get current PsiFile")

    // Non-blocking, so if DFA hasn't finished for the current timestamp this yields
    // IrrelevantTimestamp instead of waiting.
    val timestampedSnapshot = service<OCDfaSnapshotProvider>().loadSnapshotNonBlocking(file)
    // Any other TimestampedValue variant is ignored without a log message.
    when (timestampedSnapshot) {
      is TimestampedValue.IrrelevantTimestamp -> log("DFA is not completed for ${file.name} with timestamp ${timestampedSnapshot.requestedTimestamp}")
      is TimestampedValue.Success -> {
        when (val value = timestampedSnapshot.data) {
          is OCDfaSnapshot.Success -> handle(file, value.provider)
          is OCDfaSnapshot.Fail -> log("Can't handle RML request because of dfa fail: ${value.msg}")
        }
      }
      else -> {}
    }
  }

  protected abstract fun handle(file: PsiFile, provider: ManagerInstancesProvider)

  private fun log(msg: String) {
    // Prefixes the concrete handler's name, e.g. "[OCRmlBuildCFGRequestHandler] Can't get current
    // PsiFile".
    RMLLogPanel.log("[${javaClass.simpleName}] $msg\n", null)
  }

  private fun getCurrentOCFile(project: Project): PsiFile? {
    val myCurrentEditor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
    val document: Document = myCurrentEditor.document ?: return null

    val file: VirtualFile = FileDocumentManager.getInstance().getFile(document) ?: return null
    // Returns the OC-language tree of the file, or null if it has no such view.
    return PsiManager.getInstance(project).findViewProvider(file)?.getPsi(OCLanguage.getInstance())
  }
}
