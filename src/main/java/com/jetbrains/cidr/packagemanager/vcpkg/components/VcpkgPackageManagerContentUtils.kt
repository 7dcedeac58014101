/*
 * Builds Kotlin UI DSL panels for the vcpkg views: a panel that shows only centered empty text,
 * and a Panel extension that adds the profile selector. The extension adds all of its rows at
 * once, and the CMake workspace state decides which rows are visible: the profile tree if the
 * workspace is initialized, otherwise a separator and a warning comment.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector.ProfileSelectorNode
import com.jetbrains.cidr.packagemanager.vcpkg.windows.profileSelector.ProfileSelectorTree

internal class VcpkgPackageManagerContentUtils {
    companion object {
        fun getPanelWithCentralText(text: String) : DialogPanel {
            return panel {
                row {
                    // The cell fills both ways, and the column and row are resizable, so the text
                    // stays centered as the panel grows.
                    cell(JBPanelWithEmptyText().withEmptyText(text)).align(Align.FILL).resizableColumn()
                }.resizableRow()
            }
        }

        fun Panel.createProfileTable(project: Project, profileGet: List<PackageManagerUtils.ProfilePackageManagerInfo>) {
            // Read once when the rows are built, so visibility does not follow later workspace
            // changes.
            val cMakeSupports = CMakeWorkspace.getInstance(project).isInitialized
            row {
                cell(ProfileSelectorTree(
                    ProfileSelectorNode.ProfileSelectorMainNode(
                        profileGet
                    )
                ))
            }.visible(cMakeSupports)
            separator().visible(!cMakeSupports)
            row {
                val message = "<icon src='AllIcons.General.BalloonWarning'>&nbsp;" + PackageManagerBundle.message("vcpkg.profiles.panel.vcpkg.not.supported.non.cmake");
                comment(message).align(AlignX.FILL)
            }.visible(!cMakeSupports)
        }
    }
}
