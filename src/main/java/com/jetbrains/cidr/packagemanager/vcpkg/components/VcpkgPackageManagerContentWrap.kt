/*
 * Shows the content for one vcpkg package manager and swaps it whenever that manager changes
 * state. The constructor subscribes to package manager events on the application message bus,
 * ignores events for other managers, and then builds the first content itself. Each changeState
 * call reads the current state, builds the matching panel on the calling thread and hands the swap
 * to invokeLater. The message bus connection and the loaded content are children of this
 * disposable, so they are released with it.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager.VcpkgPackageManagerState
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContentUtils.Companion.getPanelWithCentralText

internal class VcpkgPackageManagerContentWrap(private val packageManager: VCPKGPackageManager,
        private val project: Project) : BorderLayoutPanel(), Disposable.Default {
    /**
     * Content for the INITIALIZED state. It stays here while other states show their panels, and
     * it is disposed only by the next INITIALIZED state.
     */
    var successfulContent: VcpkgPackageManagerContent? = null

    init {
        // Connected with this panel as the parent disposable, so the subscription ends when the
        // panel is disposed.
        val connection: MessageBusConnection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(PackageManagerEventListener.TOPIC, object : PackageManagerEventListener {
            override fun onPackageManagerChangeState(packageManager: VCPKGPackageManager) {
                if (packageManager == this@VcpkgPackageManagerContentWrap.packageManager ) {
                    changeState()
                }
            }
        })
        changeState()
    }

    private fun getBadManagerPanel(): DialogPanel {
        return getPanelWithCentralText(
                PackageManagerBundle.message("label.error.when.checking.package.manager.make.sure.path.correct.cloned.repository.lies.there.that.it.was.bootstrap"))
    }

    private fun getStartPanel(): DialogPanel {
        return getPanelWithCentralText(
                PackageManagerBundle.message("label.checking.correctness.package.manager"))
    }

    /**
     * Each call creates a new content that is also registered with this panel; the content it
     * replaces is disposed.
     */
    private fun getSuccessfulPanel(): VcpkgPackageManagerContent {
        successfulContent?.let { Disposer.dispose(it) }
        val result = VcpkgPackageManagerContent(packageManager, project)
        successfulContent = result
        Disposer.register(this, result)
        return result
    }

    private fun getInstallingPanel(): DialogPanel {
        return getPanelWithCentralText(
                PackageManagerBundle.message("wait.until.install.package.manager"))
    }

    fun changeState() {
        // Requires the state to hold a value; a null here throws.
        val state = packageManager.state.get()!!
        val panel = when (state) {
            VcpkgPackageManagerState.NOT_INITIALIZED -> getStartPanel()
            VcpkgPackageManagerState.START_INITIALIZE -> getInstallingPanel()
            VcpkgPackageManagerState.INITIALIZED -> getSuccessfulPanel()
            VcpkgPackageManagerState.BROKEN -> getBadManagerPanel()
        }
        // The Swing children are replaced later on the UI thread through invokeLater, whichever
        // thread called changeState.
        invokeLater {
            removeAll()
            addToCenter(panel)
            revalidate()
            repaint()
        }
    }
}
