/*
 * Provides two builders for the vcpkg panels: one gives a panel that only shows a centered status
 * text, the other adds profile rows to a DSL Panel. The profile rows depend on whether the
 * project's CMake workspace is initialized. When it is, a profile-selection tree is shown;
 * otherwise a separator and a warning comment are shown instead. All three rows are always added,
 * and only their visibility differs.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle.message
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils.ProfilePackageManagerInfo
import com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector.ProfileSelectorNode.ProfileSelectorMainNode
import com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector.ProfileSelectorTree

class VcpkgPackageManagerContentUtils {
    companion object {
        fun getPanelWithCentralText(text: @NlsContexts.StatusText String): DialogPanel {
            return panel {
                row {
                    val emptyPanel = JBPanelWithEmptyText()
                        .withEmptyText(text)

                    // Filling the cell and making both the column and the row resizable lets the
                    // empty panel take all the space, so its empty text sits in the middle.
                    cell(emptyPanel).align(Align.FILL).resizableColumn()
                }.resizableRow()
            }
        }

        fun Panel.createProfileTable(project: Project, profileGet: List<ProfilePackageManagerInfo>) {

            // This is read once while the panel is built, so the visibility below does not change
            // if CMake initializes later.
            val isCMakeInitialized = CMakeWorkspace.getInstance(project).isInitialized
            val tree = ProfileSelectorTree( ProfileSelectorMainNode(profileGet) )

            row {
                cell(tree)
            }.visible(isCMakeInitialized)

            // If not cmake project
            separator().visible(!isCMakeInitialized)

            row {
                // The comment text is rendered as HTML, so the icon tag shows a warning icon
                // before the message.
                val text = "<icon src='AllIcons.General.BalloonWarning'>&nbsp;" +
                        message("vcpkg.profiles.panel.vcpkg.not.supported.non.cmake")
                comment(text).align(AlignX.FILL)
            }.visible(!isCMakeInitialized)
        }
    }
}
