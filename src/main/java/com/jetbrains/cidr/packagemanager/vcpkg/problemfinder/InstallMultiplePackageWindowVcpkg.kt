/*
 * Shows a dialog where the user picks one of several vcpkg candidate packages for a detected
 * package problem, then installs the chosen package. The candidates fill a table, and the table's
 * selection callback stores the chosen package and copies its description into an observable
 * property. A read-only HTML pane below the table follows that property. Pressing OK closes the
 * dialog and installs only the selected package in a background task, and on success it logs the
 * problem's resolve event and runs the optional follow-up.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.problemfinder

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.DisplayableDependencyPackage
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGDescriptionPackage
import com.jetbrains.cidr.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.PackagesManagerTable
import com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.PackagesTableModel
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

class InstallMultiplePackageWindowVcpkg(
  val project: Project,
  private val packageManagerExecutor: VcpkgPackageManagerExecutor,
  candidates: List<DisplayableDependencyPackage>,
  private val forcedTriplet: String?,
  val problem: PackageProblemFinder.TypeOfPackageProblem,
  private val afterSuccessful: ((VcpkgPackageManagerExecutor) -> Unit)? = null
) : DialogWrapper(project), PackagesManagerTable.PackageSelectedListener {
  private val listOfCandidates = PackagesTableModel(candidates.toMutableList())
  /**
   * The dialog itself is passed as the selection listener, so table clicks arrive in onSelectItem.
   */
  private val tableOfCandidates = PackagesManagerTable(listOfCandidates, this, 0)
  private var selectedPackage: DisplayableDependencyPackage? = null
  /**
   * Starts empty, so the pane shows nothing until a package with a description is selected.
   */
  val description = AtomicProperty("")

  init {
    title = PackageManagerBundle.message("toolwindow.install.multiply.window.name")
    // DialogWrapper builds its content through createCenterPanel only when init() runs, so the
    // title and fields must be set before it.
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row {
      text(PackageManagerBundle.message("toolwindow.install.multiple.window.label.choose.one"))
    }
    row {
      scrollCell(tableOfCandidates).align(Align.FILL)
        .resizableColumn()
    }.resizableRow()
    row {
      val pane = JEditorPane()
      pane.editorKit = HTMLEditorKitBuilder.simple()
      pane.text = description.get()

      // keep the original background after making the pane read-only
      val lastBackground = pane.background
      pane.isEditable = false
      pane.background = lastBackground
      // Registered once when the panel is built, so every later description.set replaces the
      // pane's HTML.
      description.afterChange { pane.text = it }

      cell(JScrollPane(pane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER))
        .align(Align.FILL)
        .resizableColumn()
    }.resizableRow()
  }.also { it.preferredSize = Dimension(400, 400) }

  /**
   * Selecting a package that is not a VCPKGDescriptionPackage, or clearing the selection, updates
   * selectedPackage but leaves the previous description visible.
   */
  override fun onSelectItem(pkg: DisplayableDependencyPackage?) {
    selectedPackage = pkg
    if (pkg != null && pkg is VCPKGDescriptionPackage) {
      description.set(pkg.description)
    }
  }

  /**
   * The dialog closes first, and the install runs asynchronously afterwards. With nothing
   * selected, OK only closes the dialog.
   */
  override fun doOKAction() {
    super.doOKAction()
    val selected = selectedPackage
    if (selected != null) {
      // The list always holds exactly one package, and forcedTriplet may be null.
      CallerEngineBackgroundTask.launchBackgroundEngineTask(packageManagerExecutor.installPackages(listOf(selected), forcedTriplet).onSuccess {
        // Runs only on success, and nothing is logged when the problem has no resolve event.
        problem.onResolveEvent?.log(this.project)
        afterSuccessful?.invoke(packageManagerExecutor)
      })
    }
  }
}
