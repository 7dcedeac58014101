/*
 * A modal dialog that lists the vcpkg packages currently installed, each with a checkbox that
 * starts checked, and on OK adds the checked ones to a manifest through a background task.
 * Installed packages become row objects whose isSelected properties are shared by the table model,
 * the checkbox cells and the Check all and Uncheck all buttons. After a successful install the
 * manifest file is opened in the editor and the tool window's manifest-mode table is expanded.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows.manifestswitch

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.util.setPreferredHeight
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components.PackageManagerContents
import javax.swing.JComponent

class SwitchToManifestModeWindow(val project: Project, private val packageManagerExecutor: VcpkgPackageManagerExecutor) : DialogWrapper(project) {

    /**
     * Built once when the dialog is created, so packages installed later do not appear. A null
     * installed map gives an empty table. Each row's version is taken from the first value of the
     * first component of the map entry.
     */
    val packages =
        (packageManagerExecutor.packageManager.installedPackages.get()
            ?: mapOf()).map { SwitchToManifestModeWindowTableData(AtomicProperty(true), it.key, it.value.first.values.first().version) }
    internal val model = SwitchToManifestModeWindowTableModel(packages)
    internal val table = SwitchToManifestModeWindowTable(model)

    init {
        title = PackageManagerBundle.message("switch.to.manifest.mode.window.name")
        // packages, model and table are declared above this block, so they already exist when
        // init() builds the content through createCenterPanel.
        init()
    }

    override fun createCenterPanel(): JComponent =
        panel {
            row {
                text(PackageManagerBundle.message("switch.to.manifest.mode.window.description"))
            }
            row {
                scrollCell(table).resizableColumn().align(Align.FILL)
            }.resizableRow()
            row {
                button(PackageManagerBundle.message("switch.to.manifest.mode.window.check.all")) {
                    packages.forEach { it.isSelected.set(true) }
                    // Setting the properties does not notify the table, so the table is told to
                    // reload and repaint its rows.
                    model.fireTableDataChanged()
                }
                button(PackageManagerBundle.message("switch.to.manifest.mode.window.uncheck.all")) {
                    packages.forEach { it.isSelected.set(false) }
                    model.fireTableDataChanged()
                }
            }
        }.apply {
            setPreferredHeight(JBUI.scale(400))
        }

    override fun doOKAction() {
        // Only rows still checked when OK is pressed are sent. The onSuccess block runs only after
        // the install finishes, and it fails with an error if the manifest file cannot be found on
        // disk.
        CallerEngineBackgroundTask.launchBackgroundEngineTask(
            packageManagerExecutor.installPackagesManifest(packages.filter { it.isSelected.get() }.map { DisplayableDependencyPackage(it.name, it.version) }, null).onSuccess {
                val virtualFile =
                    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(packageManagerExecutor.manifestManager.path) ?: error("File can't be opened")
                // Opening an editor is UI work, so it is passed to the event dispatch thread.
                runInEdt {
                    FileEditorManager.getInstance(this.project).openFile(virtualFile, false)
                }
                val packageManagerContents = PackageManagerContents.getInstance(this.project)
                (packageManagerContents?.currentPackageManager?.get() as? VCPKGPackageManager)?.let { it1 -> packageManagerContents.getContentOfPackageManager(it1)?.successfulContent?.expandManifestModeTable() }
            }
        )
        // The dialog closes at once, without waiting for the background install.
        super.doOKAction()
    }
}
