package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.vcpkg.console.VcpkgConsoleViewImpl
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.vcpkg.service.PackageManagerConsolesService

private class RunnerConsoleProvider(private val executor: VcpkgPackageManagerExecutor) : () -> VcpkgConsoleViewImpl {
    /**
     * Looks the console up again on every call, keyed by the package manager.
     */
    override fun invoke(): VcpkgConsoleViewImpl {
        return PackageManagerConsolesService.getInstance(executor.project).getConsole(executor.packageManager)
    }
}
