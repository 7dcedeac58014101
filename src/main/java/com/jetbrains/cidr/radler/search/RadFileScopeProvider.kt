/*
 * Classifies a file for the C/C++ language support as project or library source, outside both, or
 * unknown. Cheap local index checks run first: library files count as source, and files outside
 * the content roots count as external. Only content files reach the backend, and only once the
 * solution and its C++ project model are loaded. The backend then reports whether the file is a
 * dummy file. A companion helper gives an index-only external test.
 */
package com.jetbrains.cidr.radler.search

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.OCFileScopeProvider
import com.jetbrains.cidr.lang.daemon.ProjectSourceLocationKind
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rider.model.DummyFileState
import com.jetbrains.rider.model.cppProjectModel
import com.jetbrains.rider.projectView.solution

class RadFileScopeProvider : OCFileScopeProvider {
    override fun getProjectSourceLocationKind(project: Project, file: VirtualFile): ProjectSourceLocationKind {
        // The file index queries below require a read action.
        ApplicationManager.getApplication().assertReadAccessAllowed()

        val projectFileIndex = ProjectRootManager.getInstance(project).fileIndex

        // The library check runs first, so a file that is both in a library and in content counts
        // as source.
        if (projectFileIndex.isInLibrary(file)) {
            return ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE
        }

        if (!projectFileIndex.isInContent(file)) {
            return ProjectSourceLocationKind.OUT_OF_PROJECT_OR_LIBRARY_SOURCE
        }

        val solution = project.solution
        // Until the solution and its C++ model have loaded, the answer is UNKNOWN rather than a
        // guess.
        if (!solution.isLoaded.hasTrueValue) return ProjectSourceLocationKind.UNKNOWN

        val projectModel = solution.cppProjectModel
        if (!projectModel.loaded.hasTrueValue) return ProjectSourceLocationKind.UNKNOWN

        // A blocking backend call keyed by the file path. A dummy file counts as external even
        // though it lies in content.
        return when (projectModel.isDummyFile.callWithCancellation(file.path)) {
            DummyFileState.Yes -> ProjectSourceLocationKind.OUT_OF_PROJECT_OR_LIBRARY_SOURCE
            DummyFileState.No -> ProjectSourceLocationKind.PROJECT_OR_LIBRARY_SOURCE
            DummyFileState.Unknown -> ProjectSourceLocationKind.UNKNOWN
        }
    }

    companion object {
        /**
         * Uses only the index, so a library file counts as external here, while the method above
         * counts it as source.
         */
        fun isExternalFile(project: Project, file: VirtualFile): Boolean {
            val projectFileIndex = ProjectRootManager.getInstance(project).fileIndex
            return !projectFileIndex.isInContent(file) || projectFileIndex.isInLibrary(file)
        }
    }
}
