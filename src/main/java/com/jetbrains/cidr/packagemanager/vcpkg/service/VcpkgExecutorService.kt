/*
 * Keeps one VcpkgPackageManagerExecutor per VCPKGPackageManager for a project, creating each
 * lazily on first request and disposing those still registered when the service is disposed.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry for VcpkgPackageManagerExecutors. One instance on a project.
 */
@Service(Service.Level.PROJECT)
class VcpkgExecutorService(val project: Project, val cs: CoroutineScope): Disposable {

    /**
     * computeIfAbsent on this concurrent map runs the executor constructor at most once per
     * manager, even when several threads ask at the same time.
     */
    private val executors = ConcurrentHashMap<VCPKGPackageManager, VcpkgPackageManagerExecutor>()

    override fun dispose() {
        // Only executors still in the map are disposed; any taken out by removeExecutor are not
        // reached here.
        executors.values.forEach { Disposer.dispose(it) }
    }

    fun getExecutor(vcpkgPackageManager: VCPKGPackageManager): VcpkgPackageManagerExecutor {
        return executors.computeIfAbsent(vcpkgPackageManager) { VcpkgPackageManagerExecutor(it, project) }
    }

    /**
     * Returns null when no executor was ever created for this manager; afterwards the next
     * getExecutor call builds a fresh one.
     */
    fun removeExecutor(vcpkgPackageManager: VCPKGPackageManager): VcpkgPackageManagerExecutor? {
        return executors.remove(vcpkgPackageManager)
    }

    companion object {
        fun getInstance(project: Project): VcpkgExecutorService = project.service<VcpkgExecutorService>()
    }
}
