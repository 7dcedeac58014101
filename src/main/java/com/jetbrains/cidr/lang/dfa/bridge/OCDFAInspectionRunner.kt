package com.jetbrains.cidr.lang.dfa.bridge

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.rml.dfa.utils.RMLOptions
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.dfa.OCDFAInspectionBaseRunner
import com.jetbrains.cidr.lang.inspections.OCProblemRegister

/**
 * Runs the data-flow analysis over the files of a batch inspection run, as one program, and
 * registers what it finds: each tuple of an output relation is a problem at the place of its first
 * column, under the inspection named as the relation.
 */
object OCDFAInspectionRunner : OCDFAInspectionBaseRunner() {
  private const val TIME_LIMIT_MS = 10 * 60 * 1000L
  private const val FUNCTION_TIME_LIMIT_MS = 10 * 1000L

  @JvmStatic
  fun run(files: List<VirtualFile>, scope: AnalysisScope, project: Project, consumer: OCProblemRegister.ProblemConsumer) {
    // The input is gathered under the run's indicator; a caller without one gets its own.
    val indicator = ProgressManager.getInstance().progressIndicator ?: EmptyProgressIndicator()
    ProgressManager.getInstance().runProcess({ analyse(files, project, consumer) }, indicator)
  }

  private fun analyse(files: List<VirtualFile>, project: Project, consumer: OCProblemRegister.ProblemConsumer) {
    val input = getDFAInput(files, project, true)
    if (input.isTooComplex) {
      LOG.warn("DFA input of ${files.size} files is too complex to analyse")
      return
    }
    val result = computeDFA(input, project, TIME_LIMIT_MS, FUNCTION_TIME_LIMIT_MS, -1, RMLOptions(), null) ?: return
    val manager = InspectionManager.getInstance(project)
    for ((relation, tuples) in result.relations) {
      for (tuple in tuples) {
        val location = tuple.attributes.firstOrNull()?.let { input.locations[it] } ?: continue
        val file = files.firstOrNull { it.path == location.path } ?: continue
        val psiFile = runReadAction { PsiManager.getInstance(project).findFile(file) } ?: continue
        val message = OCInspectionsBundle.message("dfa.batch.problem", relation.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase())
        consumer.registerProblem(relation, manager.createProblemDescriptor(psiFile, TextRange(location.offset1, location.offset2), message,
                                                                           ProblemHighlightType.GENERIC_ERROR_OR_WARNING, consumer.isOnTheFly))
      }
    }
  }
}
