/*
 * Reports to version control, as ignored files, the exclude roots that every initialized workspace
 * of the project collects for its content root. Under a read action it gathers those roots as
 * URLs, turns each URL back into a path and wraps it in an ignore descriptor. It never flags an
 * individual file path as ignored through the per-file check.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.IgnoredBeanFactory
import com.intellij.openapi.vcs.changes.IgnoredFileDescriptor
import com.intellij.openapi.vcs.changes.IgnoredFileProvider
import com.intellij.openapi.vfs.VfsUtilCore
import com.jetbrains.cidr.CidrBundle

class CidrExcludeIgnoredProvider : IgnoredFileProvider {

    override fun isIgnoredFile(project: Project, filePath: FilePath): Boolean = false

    override fun getIgnoredFiles(project: Project): Set<IgnoredFileDescriptor> =
        ApplicationManager.getApplication().runReadAction(Computable<Set<IgnoredFileDescriptor>> {
            val urlsToExclude = ArrayList<String>()
            // With no initialized workspaces, the loop adds nothing and the result is an empty
            // set.
            for (workspace in CidrWorkspace.getInitializedWorkspaces(project)) {
                urlsToExclude.addAll(workspace.collectExcludeRoots(workspace.contentRoot).map { VfsUtilCore.fileToUrl(it) })
            }

            return@Computable urlsToExclude.asSequence()
                .map { VfsUtilCore.urlToPath(it) }
                .map { IgnoredBeanFactory.ignoreFile(it, project) }
                .toSet()
        })

    override fun getIgnoredGroupDescription(): String = CidrBundle.message("clion.ignored.group.description")
}
