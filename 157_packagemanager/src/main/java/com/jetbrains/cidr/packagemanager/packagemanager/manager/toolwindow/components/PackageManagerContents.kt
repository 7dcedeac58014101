/*
 * Builds the content of the vcpkg package manager tool window as a horizontal splitter. The left
 * side holds a toolbar and a table of configured package managers. The right side shows the
 * selected manager's content panel, or a placeholder when nothing is selected. The selection lives
 * in currentPackageManager, which is shared with the table and with the per-type toolbar actions,
 * and every change to it swaps the right panel through onChangePackageManager. The packages map
 * pairs each manager with its panel. It is built once at construction and kept in step with the
 * table by a PackageManagerEvent listener subscribed for each type, and that subscription and the
 * panels are tied to this panel's Disposer lifetime.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.components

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
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerEvent
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.manager.service.PackageManagerHolderService
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContentWrap
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.service.VCPKGRegistriesService
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

class PackageManagerContents(val project: Project) : BorderLayoutPanel(), Disposable {

    companion object {
        /**
         * Returns null in unit test mode. Otherwise it finds the tool window "Vcpkg", looks up the
         * content by its localized name and casts that content's component to this class. The !!
         * fails if the tool window is not registered.
         */
        fun getInstance(project: Project): PackageManagerContents? = if (!ApplicationManager.getApplication().isUnitTestMode) {
            ToolWindowManager.getInstance(project).getToolWindow("Vcpkg")!!
                .contentManager.findContent(PackageManagerBundle.message("toolwindow.name.vcpkg"))
                .component as PackageManagerContents
        }
        else {
            null
        }
    }

    /**
     * Holds the selection shared with PackageManagersTable and the main-panel actions. Any set
     * call triggers onChangePackageManager through afterChange.
     */
    var currentPackageManager: AtomicProperty<PackageManager?>

    init {
        // The afterChange callback fires only on later set calls, not at registration, so it reads
        // main only after main has been initialized below.
        currentPackageManager = AtomicProperty(null)
        currentPackageManager.afterChange {
            onChangePackageManager(it)
        }
    }

    /**
     * Places the manager list and the selected content side by side (vertical = false). The list
     * starts at 15% of the width and can be resized between 5% and 25%.
     */
    val main = OnePixelSplitter(false, 0.15f, 0.05f, 0.25f)

    interface PackageManagerContentsChangePackageManagerListener {
        fun changePackageManager(packageManager: PackageManager?)
    }

    /**
     * Swaps the right panel directly through onChangePackageManager without setting
     * currentPackageManager, so the shared selection and the table are left unchanged.
     */
    val listener = object : PackageManagerContentsChangePackageManagerListener {
        override fun changePackageManager(packageManager: PackageManager?) {
            onChangePackageManager(packageManager)
        }
    }


    /**
     * Keys are the types in PACKAGE_MANAGER_TYPES, filled at construction, so the !! lookups below
     * expect each manager's type to be one of them. Each list is appended to on AddPackageManager
     * events and pruned on RemovePackageManager events.
     */
    private val packages: HashMap<PackageManagerType, MutableList<Pair<PackageManager, JPanel>>>

    private val packageManagersModel: PackageManagersModel
    private val packageManagersTable: PackageManagersTable
    private val packageManagerListPart: JBScrollPane

    private val packageManagerActions: ActionToolbar

    private val leftPart: DialogPanel
    /**
     * Registers the receiver as a child of this panel only when it is Disposable. Null and
     * non-disposable values are ignored, so it can be called on any content panel.
     */
    private fun Any?.registerDisposedChild() {
        if (this is Disposable) Disposer.register(this@PackageManagerContents, this)
    }

    /**
     * Creates a fresh placeholder panel on every call instead of reusing one.
     */
    private fun getNoPackageManagerSelected() = JBPanelWithEmptyText()
        .withEmptyText(PackageManagerBundle.message("toolwindow.not.selected.package.manager"))

    /**
     * For a non-null manager, it finds the first pair of that manager's type whose manager equals
     * it and shows that pair's panel. `first` throws if the manager is not in the list, so a
     * removed manager must be deselected before its pair is dropped. Null shows the placeholder.
     */
    fun onChangePackageManager(packageManager: PackageManager?) {
        if (packageManager != null) {
            val curPackageManagerContent = packages[packageManager.type]!!.first { it.first == packageManager }
            main.secondComponent = curPackageManagerContent.second
        }
        else {
            main.secondComponent = getNoPackageManagerSelected()
        }
    }

    /**
     * Unlike onChangePackageManager, an unknown manager yields null instead of an exception. Only
     * the type's bucket must exist.
     */
    fun getContentOfPackageManager(packageManager: PackageManager): JPanel? {
        val type = packageManager.type
        return packages[type]!!.firstOrNull { it.first == packageManager }?.second
    }


    /**
     * Builds the toolbar actions, the content panels, the model, the table and the layout, then
     * subscribes to package manager events. The toolbar and edit action read packages only in
     * update calls that happen after construction.
     */
    init {
        val typesOfPackageManager = PackageManagerType.PACKAGE_MANAGER_TYPES

        val addPart = DefaultActionGroup()

        // With zero types no add action is created. One type gets a direct add button labelled
        // with its name, and two or more get a popup with one entry per type.
        when (typesOfPackageManager.size) {
            0 -> {

            }
            1 -> {
                // The text and description suppliers build the same message, so the tooltip
                // repeats the button name.
                addPart.add(object : AnAction({
                    PackageManagerBundle.message("toolwindow.button.new.package.manager.name",
                                                 typesOfPackageManager.first().name)
                                              },

                                              { PackageManagerBundle.message("toolwindow.button.new.package.manager.name",
                                                                             typesOfPackageManager.first().name) },
                                              AllIcons.General.Add) {
                    override fun actionPerformed(e: AnActionEvent) {
                        typesOfPackageManager.first().dialogRenderer.createConfigurator(project).show()
                    }
                })
            }
            else -> {
                // A popup group: the add icon opens a menu whose entries each open the
                // configurator for their type.
                addPart.add(
                    DefaultActionGroup().apply {
                        this.templatePresentation.icon = AllIcons.General.Add
                        this.templatePresentation.text = PackageManagerBundle.message("toolwindow.button.new.package.manager.button.name")
                        this.templatePresentation.description = PackageManagerBundle.message("toolwindow.button.new.package.manager.description")
                        this.isPopup = true

                        PackageManagerType.PACKAGE_MANAGER_TYPES.toList().forEach { pkg ->
                            this.add(object : AnAction({
                                PackageManagerBundle.message("toolwindow.button.new.package.manager.name",
                                                             pkg.name)
                            }) {
                                override fun actionPerformed(e: AnActionEvent) {
                                    pkg.dialogRenderer.createConfigurator(project).show()
                                }
                            })
                        }
                    }
                )
            }
        }

        val settings = DefaultActionGroup()
        settings.isPopup = true
        settings.templatePresentation.text = PackageManagerBundle.message("vcpkg.toolwindow.button.settings.name")
        settings.templatePresentation.description = PackageManagerBundle.message("vcpkg.toolwindow.button.settings.description")
        settings.templatePresentation.icon = AllIcons.General.GearPlain
        // Collects each type's settings actions and drops types with none. If exactly one type
        // contributes, its actions are added flat. Otherwise each type's actions follow a
        // separator with the type name, so two contributing types give two titled sections. With
        // none, the gear popup stays empty.
        PackageManagerType.PACKAGE_MANAGER_TYPES
            .map { it to it.actionsCreator.getSettingsCreator(this.project) }
            .filter { it.second.isNotEmpty() }.let { list ->
                if (list.size == 1) {
                    for (item in list.first().second) {
                        settings.add(item)
                    }
                } else {
                    for (item in list) {
                        settings.addSeparator(item.first.name)
                        for (value in item.second) {
                            settings.add(value)
                        }
                    }
                }
            }


        // Text and description are recomputed from the current selection, falling back to an empty
        // name when nothing is selected.
        val edit = object : DumbAwareAction({
            PackageManagerBundle.message("toolwindow.button.edit.package.manager.name",
                                         currentPackageManager.get()?.name.orEmpty())
        }, { PackageManagerBundle.message("toolwindow.button.edit.package.manager.description",
                                          currentPackageManager.get()?.name.orEmpty()) }, AllIcons.Actions.Edit) {
            override fun actionPerformed(e: AnActionEvent) {
                currentPackageManager.get()?.let {
                    it.type?.dialogRenderer?.createEditor(project, it)?.show()
                }
            }

            // Besides needing a selection, editing is also disabled while CMake is reloading the
            // project.
            override fun update(e: AnActionEvent) {
                val pm = currentPackageManager.get()
                // Editing is only offered for vcpkg managers whose content loaded successfully
                e.presentation.isEnabled = pm != null && !CMakeReloadStatusService.getInstance(project).isReloading &&
                        getContentOfPackageManager(pm).let { pm.type == PackageManagerType.VCPKG &&
                                                             it is VCPKGPackageManagerContentWrap && it.successfulContent != null  }
                // Refreshing the text on each update keeps the label in step with the selected
                // manager's name.
                val presentation = e.presentation
                presentation.text =
                    PackageManagerBundle.message("toolwindow.button.edit.package.manager.name",
                                                 pm?.name.orEmpty())

                presentation.description =
                    PackageManagerBundle.message("toolwindow.button.edit.package.manager.description",
                                                 pm?.name.orEmpty())
            }

            // Update runs on the event dispatch thread, where it reads the content panels and the
            // CMake reload state.
            override fun getActionUpdateThread() = ActionUpdateThread.EDT
        }

        // Removal is enabled for any selected manager, whatever its type, load state or CMake
        // reload state, unlike the edit action.
        val delete = object : DumbAwareAction(
            { PackageManagerBundle.message("vcpkg.toolwindow.button.remove.repository.name") },
            { PackageManagerBundle.message("vcpkg.toolwindow.button.remove.repository.description") },
            AllIcons.Actions.GC) {
            override fun actionPerformed(e: AnActionEvent) {
                currentPackageManager.get()?.let { it.type?.dialogRenderer?.createRemover(project, it)?.show() }
            }

            override fun update(e: AnActionEvent) {
                e.presentation.isEnabled = currentPackageManager.get() != null
            }

            override fun getActionUpdateThread() = ActionUpdateThread.EDT
        }


        // Toolbar order: add button or popup, edit, delete, settings, then each type's main-panel
        // actions under a separator with that type's name.
        addPart.add(edit)
        addPart.add(delete)
        addPart.add(settings)

        // Each type's main-panel actions receive the shared selection property, and types that
        // return no actions add no separator.
        PackageManagerType.PACKAGE_MANAGER_TYPES
            .map { it to it.actionsCreator.getMainPanelActions(this.project, currentPackageManager) }
            .filter { it.second.isNotEmpty() }
            .forEach {
                addPart.addSeparator(it.first.name)
                for (value in it.second) {
                    addPart.add(value)
                }
            }



        val actionManager = ActionManager.getInstance()
        // The toolbar is horizontal. Setting targetComponent makes this panel the data context for
        // its actions.
        packageManagerActions =
            actionManager.createActionToolbar("ToolwindowContent", addPart, true)
        packageManagerActions.targetComponent = this@PackageManagerContents

        packages = HashMap()

        // Builds one content panel for every manager that already exists, using its type's dialog
        // renderer.
        PackageManagerType.PACKAGE_MANAGER_TYPES.forEach {
            packages[it] = it.packageManagers.map { packageManager ->
                packageManager to it.dialogRenderer.createPackageManagerContent(project, packageManager)
            }.toMutableList()
            VCPKGRegistriesService.getInstance().registries // need for init Registry Service
        }




        // Ties each disposable content panel to this panel. Panels added later are tied the same
        // way through registerDisposedChild.
        packages.values.map { a -> a.map { it.second }.filterIsInstance<Disposable>() }.flatten().forEach { Disposer.register(this@PackageManagerContents, it) }

        // The table rows are all managers flattened across types, in the iteration order of the
        // HashMap values.
        packageManagersModel = PackageManagersModel(project, packages.values.flatten().map { it.first })
        packageManagersTable = PackageManagersTable(packageManagersModel, currentPackageManager)
        // Only vertical scrolling is allowed, so the table width follows the splitter's left side.
        packageManagerListPart = JBScrollPane(packageManagersTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        packageManagerListPart.border = JBUI.Borders.empty()


        // Puts the toolbar row above the table row. The table fills its cell, and resizableRow
        // gives that row the extra height.
        leftPart = panel {
            row {
                cell(packageManagerActions.component)
            }
            row {
                cell(packageManagerListPart)
                    .align(Align.FILL)
            }.layout(RowLayout.INDEPENDENT).resizableRow()

        }
        main.firstComponent = leftPart
        // Construction starts with no selection, so the placeholder is shown until the table sets
        // currentPackageManager.
        main.secondComponent = getNoPackageManagerSelected()

        add(main)

        // Keeps packages, the table model and the selection in step with managers added or removed
        // elsewhere. Other event kinds are ignored.
        val listener = object : PackageManagerEventListener {
            override fun onEvent(packageManagerEvent: PackageManagerEvent) {
                when(packageManagerEvent) {
                    is PackageManagerEvent.AddPackageManager -> {
                        // Appends the new pair, ties its panel to this panel's lifetime, then adds
                        // the table row.
                        packages[packageManagerEvent.packageManager.type]!!.add(packageManagerEvent.packageManager to packageManagerEvent.packageManagerContent)
                        packageManagerEvent.packageManagerContent.registerDisposedChild()
                        packageManagersModel.addRow(packageManagerEvent.packageManager)
                    }
                    is PackageManagerEvent.RemovePackageManager -> {
                        // Copies the matching pairs before removeAll so their panels can still be
                        // disposed once they are gone from the map.
                        val removed = packages[packageManagerEvent.packageManager.type]!!.filter { it.first == packageManagerEvent.packageManager }
                        packages[packageManagerEvent.packageManager.type]!!.removeAll { it.first == packageManagerEvent.packageManager  }
                        packageManagersModel.removeRow(packageManagersModel.items.indexOf(packageManagerEvent.packageManager))
                        // Clearing the selection swaps in the placeholder before the removed panel
                        // is disposed. Because onChangePackageManager(null) does no lookup, it
                        // does not fail on the pair just removed.
                        if (currentPackageManager.get() == packageManagerEvent.packageManager) currentPackageManager.set(null)
                        removed.forEach { (it.second as? Disposable)?.let { content -> Disposer.dispose(content) } }
                    }
                    else -> {}
                }
            }

        }


        // Subscribes the same listener to the holder service's listener list for each type; the !!
        // requires an entry for every type. The registered callbacks unsubscribe it when this
        // panel is disposed.
        for (packageManagerType in PackageManagerType.PACKAGE_MANAGER_TYPES) {
            val typeListeners = PackageManagerHolderService.getInstance(project).packageManagerListeners[packageManagerType]!!
            typeListeners.add(listener)
            Disposer.register(this@PackageManagerContents) { typeListeners.remove(listener) }
        }
    }


    /**
     * Cleanup runs through the Disposer children registered above, namely the content panels and
     * the listener-removal callbacks, which are disposed along with this panel.
     */
    override fun dispose() {

    }
}
