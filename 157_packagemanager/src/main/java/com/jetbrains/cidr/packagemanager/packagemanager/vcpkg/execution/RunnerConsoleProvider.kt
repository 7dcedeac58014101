package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution

import com.jetbrains.cidr.packagemanager.packagemanager.manager.service.PackageManagerService
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.console.VcpkgConsoleViewImpl

private class RunnerConsoleProvider(private val executor: VcpkgPackageManagerExecutor) : () -> VcpkgConsoleViewImpl {
    /**
     * Looks the console up again on every call, keyed by the package manager's name.
     */
    override fun invoke(): VcpkgConsoleViewImpl {
        return PackageManagerService.getInstance(executor.project).getConsole(executor.packageManager.name)
    }
}
