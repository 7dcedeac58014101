/*
 * Once a project opens, gets the vcpkg model service and then, on a pooled application thread,
 * reloads the problem finder of each of its packages, so execute returns without waiting for those
 * reloads.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService

internal class VcpkgInitializeProjectActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val modelService = VcpkgPackageManagerModelService.getInstanceAsync()
        AppExecutorUtil.getAppExecutorService().execute {
            modelService.getPackages().map { it.reloadProblemFinder() }
        }
    }
}
