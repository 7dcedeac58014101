/*
 * Builds the vcpkg tool window's main panel as a side-by-side splitter. The left side holds an
 * action toolbar above a scrollable table of package managers. The right side shows the selected
 * manager's content wrapper, or an empty-text placeholder when nothing is selected. The shared
 * currentPackageManager property drives the selection: it is handed to the table and to the extra
 * main-panel actions, and every change to it swaps the right-hand component. One content wrapper
 * per manager is created up front and kept in packages, and an application message-bus
 * subscription keeps that list and the table model in step as managers are added or removed.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.toolwindow.components

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeReloadStatusService
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.VcpkgPackageManagerType
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContentWrap

import javax.swing.ScrollPaneConstants

class PackageManagerContents(val project: Project) : BorderLayoutPanel(), Disposable {
  /**
   * A null value means nothing is selected. The afterChange hook runs on every set, so set(null)
   * brings back the placeholder and setting a manager shows its wrapper.
   */
  var currentPackageManager: AtomicProperty<VCPKGPackageManager?> = AtomicProperty<VCPKGPackageManager?>(null)
    .apply {
      afterChange {
        onChangePackageManager(it)
      }
    }

  /**
   * The false argument places the panes side by side. The left pane starts at 0.15 of the width
   * and is held between 0.05 and 0.25 of it.
   */
  val main = OnePixelSplitter(false, 0.15f, 0.05f, 0.25f)

  /**
   * Switches the right pane without writing currentPackageManager, so the shown content and the
   * property can differ when this path is used.
   */
  val listener = object : PackageManagerContentsChangePackageManagerListener {
    override fun changePackageManager(packageManager: VCPKGPackageManager?) {
      onChangePackageManager(packageManager)
    }
  }

  private val packageManagerActions: ActionToolbar
  /**
   * Each manager is paired with its content wrapper. Lookups in onChangePackageManager and
   * getContentOfPackageManager match on the first element by equality, and the entries are kept in
   * step with the rows of packageManagersModel.
   */
  private val packages: MutableList<Pair<VCPKGPackageManager, VcpkgPackageManagerContentWrap>>
  private val packageManagersModel: PackageManagersModel
  private val packageManagersTable: PackageManagersTable
  private val packageManagerListPart: JBScrollPane
  private val leftPart: DialogPanel

  init {
    val mainActionGroup: DefaultActionGroup = DefaultActionGroup()
    val addAction = object :
      AnAction({ PackageManagerBundle.message("toolwindow.button.new.package.manager.name", VcpkgPackageManagerType.name) },
               { PackageManagerBundle.message("toolwindow.button.new.package.manager.name", VcpkgPackageManagerType.name) },
               AllIcons.General.Add) {
      override fun actionPerformed(e: AnActionEvent) {
        VcpkgPackageManagerType.dialogRenderer.createConfigurator(project).show()
      }
    }
    val editAction = object : DumbAwareAction(
      { PackageManagerBundle.message("toolwindow.button.edit.package.manager.name", currentPackageManager.get()?.name ?: "") },
      { PackageManagerBundle.message("toolwindow.button.edit.package.manager.description", currentPackageManager.get()?.name ?: "") },
      AllIcons.Actions.Edit) {
      override fun actionPerformed(e: AnActionEvent) {
        currentPackageManager.get()?.also {
          VcpkgPackageManagerType.dialogRenderer.createEditor(project, it).show()
        }
      }

      // Edit is enabled only when a manager is selected, CMake is not reloading, and that
      // manager's wrapper has successfulContent. Text and description are rebuilt here so they
      // name the current selection.
      override fun update(e: AnActionEvent) {
        val pm = currentPackageManager.get()
        e.presentation.isEnabled = pm != null && !project.getService(CMakeReloadStatusService::class.java).isReloading
                                   && getContentOfPackageManager(pm)?.successfulContent != null
        e.presentation.text = PackageManagerBundle.message("toolwindow.button.edit.package.manager.name", pm?.name ?: "")
        e.presentation.description = PackageManagerBundle.message("toolwindow.button.edit.package.manager.description", pm?.name ?: "")
      }

      // The EDT update thread lets update read the selection, the CMake reload service and this
      // panel's wrappers.
      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    }
    val removeAction = object : DumbAwareAction(
      { PackageManagerBundle.message("vcpkg.toolwindow.button.remove.repository.name") },
      { PackageManagerBundle.message("vcpkg.toolwindow.button.remove.repository.description") },
      AllIcons.Actions.GC) {
      override fun actionPerformed(e: AnActionEvent) {
        currentPackageManager.get()?.also {
          VcpkgPackageManagerType.dialogRenderer.createRemover(project, it).show()
        }
      }

      // Unlike edit, remove needs only a selection and ignores the reload status and content
      // state.
      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = currentPackageManager.get() != null
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    }
    val settingsAction = DefaultActionGroup()
    // With popup set, the gear button opens its child actions as a drop-down instead of placing
    // them inline in the toolbar.
    settingsAction.setPopup(true);

    settingsAction.templatePresentation.text = PackageManagerBundle.message("vcpkg.toolwindow.button.settings.name")
    settingsAction.templatePresentation.description = PackageManagerBundle.message("vcpkg.toolwindow.button.settings.description")
    settingsAction.templatePresentation.icon = AllIcons.General.GearPlain

    val actionsInSettings = VcpkgPackageManagerType.actionsCreator.getSettingsCreator(project)
    actionsInSettings.forEach { settingsAction.add(it) }

    mainActionGroup.add(addAction)
    mainActionGroup.add(editAction)
    mainActionGroup.add(removeAction)
    mainActionGroup.add(settingsAction)
    // These extra actions receive the shared property, so they can follow the current selection.
    val actionsInMain = VcpkgPackageManagerType.actionsCreator.getMainPanelActions(project, currentPackageManager)
    actionsInMain.forEach { mainActionGroup.add(it) }

    packageManagerActions = ActionManager.getInstance()
      .createActionToolbar("ToolwindowContent", mainActionGroup, true)
      .apply {
        // Binds the toolbar's data context to this panel.
        targetComponent = this@PackageManagerContents
      }

    packages = VcpkgPackageManagerType.packageManagers
      .map { it to VcpkgPackageManagerType.dialogRenderer.createPackageManagerContent(project, it) }
      .toMutableList()
    // Registering each wrapper under this panel disposes it when the panel is disposed.
    packages.map { it.second }.forEach { Disposer.register(this, it) }
    packageManagersModel = PackageManagersModel(
      project,
      packages.map { it.first }
    )

    packageManagersTable = PackageManagersTable(packageManagersModel, currentPackageManager)

    packageManagerListPart = JBScrollPane(packageManagersTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
      .apply { border = JBUI.Borders.empty() }
    // The toolbar takes the first row. The list row fills the cell and takes any spare height, and
    // its independent layout keeps its columns from aligning with the toolbar row.
    leftPart = panel {
      row {
        cell(packageManagerActions.component)
      }
      row {
        cell(packageManagerListPart).align(Align.FILL)
      }.layout(RowLayout.INDEPENDENT).resizableRow()
    }

    main.firstComponent = leftPart
    main.secondComponent = getNoPackageManagerSelected()
    add(main)
    // This local bus listener handles add and remove events and is separate from the listener
    // property above.
    val listener = object : PackageManagerEventListener {
      override fun onPackageManagerAdded(packageManager: VCPKGPackageManager) {
        val vcpkgPackageManagerContentWrap = VcpkgPackageManagerType.dialogRenderer.createPackageManagerContent(project, packageManager)
        // The pair is added to packages before the table row appears, so the first() lookup
        // succeeds as soon as that row is selected.
        packages.add(packageManager to vcpkgPackageManagerContentWrap)
        Disposer.register(this@PackageManagerContents, vcpkgPackageManagerContentWrap)
        packageManagersModel.addRow(packageManager)
      }

      // Every matching entry has its wrapper disposed and is then dropped from packages. The table
      // row at the manager's index in the model is removed. If the removed manager was selected,
      // the selection is cleared so the right pane falls back to the placeholder.
      override fun onPackageManagerRemoved(packageManager: VCPKGPackageManager) {
        packages.filter { it.first == packageManager }
          .also { it.forEach { Disposer.dispose(it.second) } }
          .also {
            packages.removeAll(it)
            packageManagersModel.removeRow(packageManagersModel.items.indexOf(packageManager))
            if (currentPackageManager.get() == packageManager)
              currentPackageManager.set(null)
          }
      }
    }
    // Connecting with this as parent ends the subscription when the panel is disposed.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(PackageManagerEventListener.TOPIC, listener)
  }

  /**
   * A new placeholder panel is created on each call rather than reused.
   */
  private fun getNoPackageManagerSelected() = JBPanelWithEmptyText()
    .withEmptyText(PackageManagerBundle.message("toolwindow.not.selected.package.manager"))


  /**
   * With packages [(A, wa), (B, wb)], passing B shows wb on the right, and passing null shows a
   * fresh placeholder. A non-null manager missing from packages makes first() throw
   * NoSuchElementException.
   */
  fun onChangePackageManager(packageManager: VCPKGPackageManager?) {
    packageManager
      ?.also {
        main.secondComponent = packages.first { pair -> pair.first == packageManager }.second
      }
      ?: run {
        main.secondComponent = getNoPackageManagerSelected()
      }
  }

  /**
   * Unlike onChangePackageManager, this returns null when no entry matches instead of throwing.
   */
  internal fun getContentOfPackageManager(packageManager: VCPKGPackageManager): VcpkgPackageManagerContentWrap? {
    return packages.firstNotNullOfOrNull { if (it.first == packageManager) it.second else null }
  }

  /**
   * Nothing is released here directly, because the wrappers and the bus connection are registered
   * as children of this Disposable.
   */
  override fun dispose() {
  }

  interface PackageManagerContentsChangePackageManagerListener {
    fun changePackageManager(packageManager: VCPKGPackageManager?)
  }

  companion object {
    /**
     * Returns null in unit-test mode. Otherwise it fetches the "Vcpkg" tool window (the !! throws
     * if it is absent), finds the content by its localized display name and casts its component to
     * this class.
     */
    fun getInstance(project: Project): PackageManagerContents? {
      return if (!ApplicationManager.getApplication().isUnitTestMode) {
        val toolwindow = ToolWindowManager.getInstance(project).getToolWindow("Vcpkg")!!
        toolwindow.contentManager
          .findContent(PackageManagerBundle.message("toolwindow.name.vcpkg"))
          .component as PackageManagerContents
      }
      else null
    }
  }
}
