/*
 * At project startup, fetches the application-level vcpkg model service and then, on the shared
 * application executor instead of the startup coroutine, asks every registered package manager to
 * reload its problem finder.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService

internal class VcpkgInitializeProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val modelService = VcpkgPackageManagerModelService.getInstanceAsync()
    val executor = AppExecutorUtil.getAppExecutorService()
    executor.execute {
      modelService.packages.map { pm ->
        pm.reloadProblemFinder()
      }
    }
  }
}
