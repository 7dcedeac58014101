package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings

/**
 * The last entry of the problem popup: stops the console filter of the item's project from looking for
 * package problems, by turning off the setting the filter reads.
 */
internal class DoNotShowAction(private val item: PackageManagerConsoleFilter.PackageManagerErrorResultItem, text: () -> String) :
    DumbAwareAction(text) {
    override fun actionPerformed(e: AnActionEvent) {
        VcpkgProjectSettings.getInstance(item.project).isAutomaticFoundErrors = false
    }
}
