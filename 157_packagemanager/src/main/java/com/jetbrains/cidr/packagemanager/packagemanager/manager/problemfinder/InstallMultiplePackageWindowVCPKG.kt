/*
 * Dialog for choosing one of several candidate packages to install for a detected package problem.
 * A table lists the candidates, and its selection callback records the choice and shows the
 * package's description in a bound text area. Pressing OK closes the dialog, then installs the
 * chosen package through the vcpkg content and adds success steps that log the problem's resolve
 * event and run the optional callback.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackagesManagerTable
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackagesTableModel
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.bean.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContent
import java.awt.Dimension
import javax.swing.JComponent

class InstallMultiplePackageWindowVCPKG(
        val project: Project,
        val packageManagerContent: VCPKGPackageManagerContent,
        candidates: List<DisplayableDependencyPackage>,
        val triplet: String?,
        val problem: PackageProblemFinder.TypeOfPackageProblem,
        private val afterSuccessful: (()-> Unit)? = null) : DialogWrapper(project), PackagesManagerTable.PackageSelectedListener {
    private val listOfCandidates = PackagesTableModel(candidates.toMutableList())
    /**
     * Registers this dialog as the selection listener, so onSelectItem receives row changes.
     */
    private val tableOfCandidates: PackagesManagerTable = PackagesManagerTable(listOfCandidates, this, 0)
    /**
     * Stays null until a row is selected; if it is still null, OK installs nothing.
     */
    private var selectedPackage: DisplayableDependencyPackage? = null
    /**
     * Bound to the text area, so setting it updates the visible description.
     */
    val description = AtomicProperty("")

    init {
        title = PackageManagerBundle.message("toolwindow.install.multiply.window.name")
        // DialogWrapper builds its panel in init() through createCenterPanel, so this call must
        // come after the title and fields are set.
        init()
    }

    override fun createCenterPanel(): JComponent {
        return panel {
            row { label(PackageManagerBundle.message("toolwindow.install.multiply.window.name")) }
            row { scrollCell(tableOfCandidates).align(Align.FILL) }.resizableRow()
            row { textArea().bindText(description).align(Align.FILL) }.resizableRow()
        }.also { it.preferredSize = Dimension(400, 400) }
    }

    override fun onSelectItem(pkg: DisplayableDependencyPackage?) {
        selectedPackage = pkg
        // Selections that are not vcpkg description packages, including null, leave the previous
        // description shown.
        if (pkg is VCPKGDescriptionPackage) {
            description.set(pkg.description)
        }
    }

    override fun doOKAction() {
        // Calling super first closes the dialog before installation starts.
        super.doOKAction()
        if (selectedPackage != null) {
            // The logging step is added before the callback, and invoke() starts the chain.
            packageManagerContent.installPackages(listOf(selectedPackage!!))
            .addSuccessfulChainLink { problem.onResolveEvent?.log(project) }
            .addSuccessfulChainLink { afterSuccessful?.invoke() }
            .invoke()
        }
    }
}
