/*
 * Runs the batch dataflow inspection over an analysis scope. It collects the scope's files, builds
 * a problem consumer bound to the global context and processor, and asks the user to confirm when
 * the scope is large. It then hands the files to OCDFAInspectionRunner. The tool is off by default
 * and declares that it needs no read action.
 */
package com.jetbrains.cidr.lang.dfa.bridge

import com.intellij.CommonBundle
import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.CommonProcessors
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.inspections.OCProblemRegister

class OCGlobalDFAInspection : GlobalInspectionTool() {
  override fun getStaticDescription(): String {
    return ClangdBundle.message("inspection.batch.dfa.description")
  }

  override fun isReadActionNeeded(): Boolean = false

  override fun isEnabledByDefault(): Boolean = false

  override fun runInspection(
    scope: AnalysisScope,
    manager: InspectionManager,
    globalContext: GlobalInspectionContext,
    problemDescriptionsProcessor: ProblemDescriptionsProcessor
  ) {
    // In unit test mode nothing is collected or reported.
    if (ApplicationManager.getApplication().isUnitTestMode) return
    val collector = object : CommonProcessors.CollectProcessor<VirtualFile>() {}
    scope.accept(collector)
    val collectedFiles = collector.results.toList()
    val consumer = OCProblemRegister.ProblemConsumer(null, problemDescriptionsProcessor, globalContext, false)
    if (consumer.inspectionProfile.singleTool == OCGlobalDFAInspection::class.java.simpleName) {
      consumer.clearInspectionProfile()
    }
    // The check is >=, so exactly 100 files already prompt. invokeAndWait shows the modal
    // OK/Cancel dialog on the UI thread and blocks this thread until the user answers.
    if (collectedFiles.size >= maxFilesWarning) {
      val result = Ref.create(0)
      ApplicationManager.getApplication().invokeAndWait {
        val project = scope.project
        result.set(
          Messages.showOkCancelDialog(
            project,
            ClangdBundle.message("inspection.batch.dfa.big.scope.warning", collectedFiles.size),
            OCInspectionsBundle.message("dfa.batch.action.title"),
            CommonBundle.getOkButtonText(),
            CommonBundle.getCancelButtonText(),
            Messages.getWarningIcon()
          )
        )
      }
      // Only OK, which the dialog reports as 0, continues. Cancel or closing the dialog returns
      // without analysing any file.
      if (result.get() == null || result.get() != 0) return
    }
    OCDFAInspectionRunner.run(collectedFiles, scope, scope.project, consumer)
  }

  companion object {
    const val maxFilesWarning = 100
  }
}
