/*
 * Watches console output for an error saying vcpkgTools.xml is missing and attaches a fix whose
 * one action bootstraps vcpkg. applyFilter tests each line against a regex and, on a match,
 * returns a result holding a VcpkgToolsErrorResultItem. That item's action looks up the project's
 * executor for the same package manager and runs its bootstrap as a background task.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.problemfinder

import com.intellij.execution.filters.Filter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.console.FilterFixResultItem
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgExecutorService

class VcpkgConsoleFilter(val project: Project,
                         private val packageManager: VCPKGPackageManager) : Filter {
    companion object {
        /**
         * contains searches anywhere in the line, so for example "error: vcpkgTools.xml: No such
         * file or directory" matches, with either case of the N.
         */
        private val vcpkgToolsXmlPattern = ".*vcpkgTools\\.xml.*[Nn]o such file or directory.*".toRegex()
    }

    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        if (line.contains(vcpkgToolsXmlPattern)) {
            // Offsets count from the start of the console's whole text, so entireLength - 2 to
            // entireLength - 1 marks one character near the end of this line; the second item
            // covers an empty range and has no hyperlink.
            return Filter.Result(
                listOf(
                    VcpkgToolsErrorResultItem(entireLength - 2, entireLength - 1, project, packageManager),
                    Filter.ResultItem(0, 0, null)
                )
            )
        }

        return null
    }

    class VcpkgToolsErrorResultItem(highlightStartOffset: Int,
                                    highlightEndOffset: Int,
                                    override val project: Project,
                                    private val packageManager: VCPKGPackageManager) : FilterFixResultItem(highlightStartOffset, highlightEndOffset) {
        override fun getActions(): List<AnAction> {
            return listOf(
                object : AnAction({ PackageManagerBundle.message("toolwindow.vcpkg.problem.error.bootstrap.action") }) {
                    override fun actionPerformed(e: AnActionEvent) {
                        // getExecutor reuses the executor already registered for this manager, or
                        // creates one.
                        val executor = VcpkgExecutorService.getInstance(project).getExecutor(packageManager)
                        CallerEngineBackgroundTask.launchBackgroundEngineTask(executor.runBootstrap())
                    }
                }
            )
        }
    }
}
