/*
 * Mirrors Clang index problems into the project's problems collector, one file at a time. An
 * update withdraws the file's current index problems before reporting the new list, and cleanup
 * withdraws any whose generation differs from its file's modification stamp.
 */
package com.jetbrains.cidr.lang.problems

import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class ClangIndexProblemReporter(private val project: Project) {
    private val collector get() = project.service<ProblemsCollector>()

    fun updateIndexProblems(file: VirtualFile, newProbs: List<ClangIndexProblem>) {
        indexProblems(file).forEach { collector.problemDisappeared(it) }
        newProbs.forEach { collector.problemAppeared(it) }
    }

    fun cleanupStaleProblems() {
        collector.problemFiles.forEach { file ->
            // drop problems reported for an older version of the file
            indexProblems(file)
                    .filter { it.generation != file.modificationStamp }
                    .forEach { collector.problemDisappeared(it) }
        }
    }

    /**
     * Other problem kinds in the same file are left untouched by both update and cleanup.
     */
    private fun indexProblems(file: VirtualFile) = collector.getFileProblems(file).filterIsInstance<ClangIndexProblem>()
}
