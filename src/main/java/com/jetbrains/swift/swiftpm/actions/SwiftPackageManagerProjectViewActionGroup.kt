/*
 * Makes the Swift Package Manager project-view menu group visible and enabled only in a project
 * with a Swift package, and only when exactly one file or directory is selected that is either the
 * project base directory or a valid package manifest.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiFileSystemItem
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.manifest.SwiftPackageManifest

class SwiftPackageManagerProjectViewActionGroup : DefaultActionGroup(), DumbAware {
    override fun update(e: AnActionEvent) {
        super.update(e)

        e.presentation.isEnabledAndVisible = isAvailable(e)
    }

    /**
     * Any miss returns false: no project, no Swift package, zero or several selected items, or a
     * selection that is not a file-system item.
     */
    private fun isAvailable(e: AnActionEvent): Boolean {
        val project = e.project ?: return false

        if (!SwiftPackageManagerWorkspace.getInstance(project).hasSwiftPackageProject()) return false

        val selectedItem =
            e.getData(PlatformDataKeys.SELECTED_ITEMS)?.singleOrNull() as? PsiFileSystemItem ?: return false

        // A directory qualifies only when it is the project base directory; a file qualifies only
        // when it is a valid manifest.
        if (selectedItem.isDirectory) return selectedItem.virtualFile == project.baseDir

        return SwiftPackageManifest.isValid(selectedItem.virtualFile)
    }
}
