/*
 * A project-view action marks the selected directories as library roots of the root configuration.
 * It is offered only when the base action allows it and no selected directory already lies inside
 * the module's libraries.
 */
package com.jetbrains.cidr.project

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.actions.MarkRootActionBase.RootsSelection
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleFileIndex
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrBundle

class CidrMarkLibraryRootAction : CidrMarkRootAction(
    CidrBundle.message("project.view.actions.markAsLibrary"),
    AllIcons.Nodes.PpLib
) {
    override fun registerRoot(configuration: CidrRootConfiguration, file: VirtualFile) {
        configuration.addLibraryRoot(file)
    }

    override fun isEnabled(selection: RootsSelection, module: Module): Boolean {
        if (!super.isEnabled(selection, module)) return false

        val fileIndex = ModuleRootManager.getInstance(module).fileIndex
        // A single selected directory already in the libraries disables the action, while an empty
        // selection passes this check.
        return selection.mySelectedDirectories.none { isInLibraries(fileIndex, it) }
    }
}
