/*
 * Shows an information notification in the executor's project after the installed packages have
 * been listed, but only when the flag given at construction is true.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.intellij.notification.NotificationType
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallEngineStatus
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGTripletDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils

private class InstalledPackagesSuccessNotifier(private val notificationOnSuccessful: Boolean,
                                               private val executor: VcpkgPackageManagerExecutor)
    : (CallEngineStatus<List<VCPKGTripletDescriptionPackage>>) -> Unit {

    /**
     * The status and its package list are never read, so the constructor flag alone decides
     * whether to notify, and a false flag makes this do nothing.
     */
    override fun invoke(it: CallEngineStatus<List<VCPKGTripletDescriptionPackage>>) {
        if (notificationOnSuccessful) {
            PackageManagerUtils.makeNotification(
                executor.project,
                PackageManagerBundle.message("vcpkg.toolwindow.task.installed.successful"),
                NotificationType.INFORMATION
            )
        }
    }
}
