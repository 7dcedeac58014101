/*
 * Builds and refreshes a Swing tree that lists Meson commands for the project and runs the
 * selected one. The tree starts with no entries. Each call to updateCurrentTargets clears the
 * hidden root and, on the event dispatch thread, adds category nodes in a fixed order: Build,
 * Clean, Configure, Dist, Install, Subprojects, Test. Leaf nodes carry action objects that hold
 * the command line, the build configuration, whether the leaf is enabled (often set by comparing
 * the Meson version with a command's SINCE constant), and the ToolwindowAction kind. Pressing
 * Enter or double-clicking with the left button goes through callCurrentAction, which runs the
 * selected node's action with the project.
 */
package com.jetbrains.cidr.meson.toolwindow.tree

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.Version
import com.intellij.task.impl.ProjectModelBuildTaskImpl
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.execution.build.MesonBuildAllConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildConfiguration
import com.jetbrains.cidr.meson.execution.build.MesonBuildTargetConfiguration
import com.jetbrains.cidr.meson.fus.MesonToolwindowUsagesCollector.ToolwindowAction
import com.jetbrains.cidr.meson.instance.MesonCommand
import com.jetbrains.cidr.meson.project.MesonModelManager
import org.jetbrains.annotations.Nls
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.locks.ReentrantLock
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import kotlin.concurrent.withLock
import kotlin.enums.EnumEntries

/**
 * The tree is created with an empty DefaultMutableTreeNode as its root, and every rebuild hangs
 * category nodes under that root.
 */
internal class MesonCommandsTree(val project: Project) : Tree(DefaultMutableTreeNode()) {
    /**
     * The cast holds because the constructor passes a DefaultMutableTreeNode as the model root.
     * Rebuilds edit this node in place rather than replacing the model.
     */
    private val root = model.root as DefaultMutableTreeNode
    /**
     * Held while the children of root are cleared and re-added, so rebuilds that overlap do not
     * mix their nodes.
     */
    private val targetsUpdateLock = ReentrantLock()

    init {
        // Hiding the root makes the category nodes appear as the top level of the view.
        isRootVisible = false
        cellRenderer = MesonCommandsTreeCellRenderer()
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Enter runs the same path as a double-click, so a keyboard user can trigger the
                // selected command.
                if (e?.keyCode == KeyEvent.VK_ENTER) {
                    callCurrentAction()
                }
            }
        })
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A single click only selects a node. Only a double-click with the left button
                // runs its action, and other buttons or single clicks are ignored.
                if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    callCurrentAction()
                }
            }
        })

        // Root has no children yet at this point. Real content arrives through
        // updateCurrentTargets, which expands the tree again after each rebuild.
        TreeUtil.expandAll(this)
        (model as DefaultTreeModel).nodeStructureChanged(root)
    }

    /**
     * Replaces all nodes with ones built from newState. The configuration lists are computed on
     * the caller's thread, and the Swing changes are made inside runInEdt, because tree nodes must
     * only be touched on the event dispatch thread. runInEdt runs the block at once if the caller
     * is already on that thread, and schedules it otherwise.
     */
    fun updateCurrentTargets(newState: MesonModelManager.State) {
        // Targets can list the same configuration more than once, so distinct removes repeats
        // before per-target Build nodes are made. This keeps the tree from showing duplicate
        // leaves.
        val buildConfigurations = newState.targets.flatMap { it.buildConfigurations }.distinct()
        val targetsBuildConfigurations = buildConfigurations.mapNotNull { it as? MesonBuildTargetConfiguration }
        // Null when no build-all configuration exists. In that case the Build category holds only
        // the per-target leaves.
        val buildAllConfiguration = buildConfigurations.firstOrNull { it is MesonBuildAllConfiguration }
                as? MesonBuildAllConfiguration
        // The first configuration of any kind serves every category except Build. If newState has
        // no configurations it is null, and each add*Node below except addBuildTargetNodes returns
        // early. An empty state therefore leaves only an empty Build category.
        val randomConfiguration = buildConfigurations.firstOrNull()
        runInEdt {
            targetsUpdateLock.withLock {
                // Clears the previous rebuild's nodes before any new ones are added, so a repeated
                // update replaces the content rather than appending to it.
                root.removeAllChildren()

                // The call order sets the order of the categories on screen, because each helper
                // appends its node to root.
                addBuildTargetNodes(root, targetsBuildConfigurations, buildAllConfiguration, newState.version)
                addCleanNode(root, randomConfiguration)
                addConfigureNode(root, randomConfiguration)
                addDistNode(root, randomConfiguration, newState.version)
                addInstallNode(root, randomConfiguration, newState.version)
                addSubprojectsNode(root, randomConfiguration, newState.version)
                addTestNode(root, randomConfiguration)

                (model as DefaultTreeModel).nodeStructureChanged(root)
                // Expands the top two levels of the rebuilt tree, so the categories show their
                // immediate children.
                TreeUtil.expand(this, 2)
            }
        }
    }

    /**
     * Adds the Build category. Its enabled flag comes from Compile.SINCE, and the build-all leaf
     * shares that flag. Per-target leaves use Compile.TARGETS_SELECT_SINCE instead. For example, a
     * Meson version that meets SINCE but not TARGETS_SELECT_SINCE gets an enabled build-all leaf
     * and disabled per-target leaves.
     */
    private fun addBuildTargetNodes(
        parentNode: DefaultMutableTreeNode,
        targetBuildTargets: List<MesonBuildTargetConfiguration>,
        buildAllConfiguration: MesonBuildAllConfiguration?,
        newMesonVersion: Version
    ) {
        val isEnabledCompile = newMesonVersion >= MesonCommand.Compile.SINCE
        val targetsNode = DefaultMutableTreeNode().apply {
            userObject = MesonCommandsTreeAction(
                MesonBundle.message("toolwindow.nodes.build.node.text"),
                AllIcons.Nodes.CompiledClassesFolder,
                MesonBundle.message("toolwindow.nodes.build.node.description"),
                isEnabledCompile
            )
        }.also { parentNode.add(it) }
        if (buildAllConfiguration != null) {
            val newBuildAllConfiguration = DefaultMutableTreeNode()
            // Passing a null target name gives the whole-project compile command line shown on the
            // build-all leaf.
            val newBuildAllConfigurationCommandLine = MesonCommand.Compile(null, emptyList()).getNlsCommandLine()
            // Unlike most leaves here, build leaves carry a ProjectModelBuildTaskImpl wrapping the
            // configuration, so the command line appears to be only display text for this node.
            newBuildAllConfiguration.userObject = MesonCommandsTreeActionProjectTask(
                MesonBundle.message("toolwindow.nodes.build.all.node.text"),
                AllIcons.Toolwindows.ToolWindowBuild,
                newBuildAllConfigurationCommandLine,
                isEnabledCompile,
                ProjectModelBuildTaskImpl(buildAllConfiguration, true),
                ToolwindowAction.BUILD
            )
            targetsNode.add(newBuildAllConfiguration)
        }
        targetBuildTargets.forEach { target ->
            val isEnabledTargetsCompile = newMesonVersion >= MesonCommand.Compile.TARGETS_SELECT_SINCE
            val newNode = DefaultMutableTreeNode()
            // Each target's displayed command line names that target, and the same targetName
            // fills the node text.
            val newBuildAllConfigurationCommandLine = MesonCommand.Compile(target.targetName, emptyList())
                .getNlsCommandLine()
            newNode.userObject = MesonCommandsTreeActionProjectTask(
                MesonBundle.message("toolwindow.nodes.build.target.node.text", target.targetName),
                AllIcons.Toolwindows.ToolWindowBuild,
                newBuildAllConfigurationCommandLine,
                isEnabledTargetsCompile,
                ProjectModelBuildTaskImpl(target, true),
                ToolwindowAction.BUILD
            )
            targetsNode.add(newNode)
        }
    }

    /**
     * Adds a single Clean leaf backed by a CidrCleanTaskImpl for the chosen configuration. No
     * version check is made, and nothing is added when configuration is null.
     */
    private fun addCleanNode(
        parentNode: DefaultMutableTreeNode,
        configuration: MesonBuildConfiguration?
    ) {
        if (configuration == null) {
            return
        }
        val cleanAllNode = DefaultMutableTreeNode()
        // MesonCommand.Clean is used directly and not constructed, so every rebuild uses the same
        // Clean command object.
        val parametersList = MesonCommand.Clean.getNlsCommandLine()
        cleanAllNode.userObject = MesonCommandsTreeActionProjectTask(
            MesonBundle.message("toolwindow.nodes.clean.node.text"),
            AllIcons.Actions.GC,
            parametersList,
            projectTask = CidrCleanTaskImpl(configuration),
            toolwindowAction = ToolwindowAction.CLEAN
        )
        parentNode.add(cleanAllNode)
    }

    /**
     * Adds the Configure category. It holds six option groups, one per enum: auto features,
     * backend, build type, default library, optimization level and warning level. After the groups
     * comes a standalone werror leaf. Every leaf under Configure is passed true for enabled, so
     * none depends on the Meson version.
     */
    private fun addConfigureNode(parentNode: DefaultMutableTreeNode, configuration: MesonBuildConfiguration?) {
        if (configuration == null) {
            return
        }
        val configureNode = DefaultMutableTreeNode().apply {
            userObject = MesonCommandsTreeAction(
                MesonBundle.message("toolwindow.nodes.configure.node.text"),
                AllIcons.General.GearPlain,
                MesonBundle.message("toolwindow.nodes.configure.node.description")
            )
        }.also { parentNode.add(it) }
        // Each createNodeWithConfigureType call appends one group node under Configure, with one
        // leaf per entry of the given enum. The lambdas turn an entry into its command and its
        // text. Every text lambda formats the same MesonBundle key family with the entry's
        // consoleString.
        createNodeWithConfigureType(
            configureNode,
            configuration,
            ToolwindowAction.AUTO_FEATURES,
            MesonBundle.message("toolwindow.nodes.configure.autofeature.node.text"),
            AllIcons.Diff.MagicResolve,
            MesonBundle.message("toolwindow.nodes.configure.autofeature.node.description"),
            MesonCommand.Configure.AutoFeatures.entries,
            { MesonCommand.Configure().withAutoFeatures(it) },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.autofeature.feature.node.text",
                    it.consoleString
                )
            },
            AllIcons.Diff.MagicResolve,
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.autofeature.feature.task.name",
                    it.consoleString
                )
            },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.autofeature.feature.progress.title",
                    it.consoleString
                )
            }
        )
        // Backend group. Each BackendType entry becomes a Configure command with that backend set.
        createNodeWithConfigureType(
            configureNode,
            configuration,
            ToolwindowAction.BACKEND,
            MesonBundle.message("toolwindow.nodes.configure.backend.node.text"),
            AllIcons.Nodes.Related,
            MesonBundle.message("toolwindow.nodes.configure.backend.node.description"),
            MesonCommand.Configure.BackendType.entries,
            { MesonCommand.Configure().withBackend(it) },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.backend.node.backend.node.text",
                    it.consoleString
                )
            },
            AllIcons.Nodes.Related,
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.backend.node.backend.task.name",
                    it.consoleString
                )
            },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.backend.node.backend.progress.title",
                    it.consoleString
                )
            }
        )
        // Build type group. Each BuildType entry becomes a Configure command with that build type
        // set.
        createNodeWithConfigureType(
            configureNode,
            configuration,
            ToolwindowAction.BUILD_TYPE,
            MesonBundle.message("toolwindow.nodes.configure.buildtype.node.text"),
            AllIcons.Actions.Compile,
            MesonBundle.message("toolwindow.nodes.configure.buildtype.node.description"),
            MesonCommand.Configure.BuildType.entries,
            { MesonCommand.Configure().withBuildType(it) },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.buildtype.node.buildtype.node.text",
                    it.consoleString
                )
            },
            AllIcons.Actions.Compile,
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.buildtype.node.buildtype.task.name",
                    it.consoleString
                )
            },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.buildtype.node.buildtype.progress.title",
                    it.consoleString
                )
            }
        )
        // Default library group. Each DefaultLibraryType entry becomes a Configure command with
        // that default library set.
        createNodeWithConfigureType(
            configureNode,
            configuration,
            ToolwindowAction.DEFAULT_LIBRARY,
            MesonBundle.message("toolwindow.nodes.configure.defaultlibrary.node.text"),
            AllIcons.Nodes.PpLib,
            MesonBundle.message("toolwindow.nodes.configure.defaultlibrary.node.description"),
            MesonCommand.Configure.DefaultLibraryType.entries,
            { MesonCommand.Configure().withDefaultLibrary(it) },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.defaultlibrary.node.defaultlibrary.node.text",
                    it.consoleString
                )
            },
            AllIcons.Nodes.PpLib,
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.defaultlibrary.node.defaultlibrary.task.name",
                    it.consoleString
                )
            },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.defaultlibrary.node.defaultlibrary.progress.title",
                    it.consoleString
                )
            }
        )
        // Optimization level group. Each OptimizationLevel entry becomes a Configure command with
        // that level set.
        createNodeWithConfigureType(
            configureNode,
            configuration,
            ToolwindowAction.OPTIMIZATION_LEVEL,
            MesonBundle.message("toolwindow.nodes.configure.optimization.node.text"),
            AllIcons.Javaee.PersistenceEntity,
            MesonBundle.message("toolwindow.nodes.configure.optimization.node.description"),
            MesonCommand.Configure.OptimizationLevel.entries,
            { MesonCommand.Configure().withOptimizationLevel(it) },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.optimization.node.optimization.node.text",
                    it.consoleString
                )
            },
            AllIcons.Javaee.PersistenceEntity,
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.optimization.node.optimization.task.name",
                    it.consoleString
                )
            },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.optimization.node.optimization.progress.title",
                    it.consoleString
                )
            }
        )
        // Warning level group. Each WarningLevel entry becomes a Configure command with that level
        // set.
        createNodeWithConfigureType(
            configureNode,
            configuration,
            ToolwindowAction.WARNING_LEVEL,
            MesonBundle.message("toolwindow.nodes.configure.warnlevel.node.text"),
            AllIcons.Actions.Colors,
            MesonBundle.message("toolwindow.nodes.configure.warnlevel.node.description"),
            MesonCommand.Configure.WarningLevel.entries,
            { MesonCommand.Configure().withWarningLevel(it) },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.warnlevel.node.warnlevel.node.text",
                    it.consoleString
                )
            },
            AllIcons.Actions.Colors,
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.warnlevel.node.warnlevel.task.name",
                    it.consoleString
                )
            },
            {
                MesonBundle.message(
                    "toolwindow.nodes.configure.warnlevel.node.warnlevel.progress.title",
                    it.consoleString
                )
            }
        )
        // The werror leaf sits directly under Configure, not inside a group, because it has no
        // enum of choices.
        val werrorNode = DefaultMutableTreeNode()
        configureNode.add(werrorNode)
        val command = MesonCommand.Configure().withWerror()
        val commandLine = command.getNlsCommandLine()
        // The same commandLine value fills both the third and the tenth argument. The command
        // object is passed as the named vararg commands via the spread operator.
        werrorNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.configure.werror.node.text"),
            AllIcons.General.InspectionsMixed,
            commandLine,
            true,
            configuration,
            ToolwindowAction.THREAT_WARNINGS_AS_ERRORS,
            MesonBundle.message("toolwindow.nodes.configure.werror.node.werror.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.configure.werror.node.werror.progress.title"),
            commandLine,
            commands = *arrayOf(command)
        )
    }

    /**
     * Builds one option group under configureNode. It adds a description node, then one
     * MesonCommandsCustomRunCommand child per enum entry. Children follow the order of
     * enumEntries, so reordering an enum reorders the tree. Each lambda is called once per entry.
     * All children share taskType, commandNodeIcon, the configuration and an enabled value of
     * true.
     */
    private fun <T : Enum<T>> createNodeWithConfigureType(
        configureNode: DefaultMutableTreeNode,
        configuration: MesonBuildConfiguration,
        taskType: ToolwindowAction,
        mainNodeText: @Nls String,
        mainNodeIcon: Icon,
        mainNodeDescription: @Nls String,
        enumEntries: EnumEntries<T>,
        commandGet: (T) -> MesonCommand,
        commandNodeText: (T) -> @Nls String,
        commandNodeIcon: Icon,
        taskName: (T) -> @NlsContexts.TabTitle String,
        progressTitle: (T) -> @NlsContexts.ProgressTitle String
    ) {
        val mainNode = DefaultMutableTreeNode().apply {
            userObject = MesonCommandsTreeAction(mainNodeText, mainNodeIcon, mainNodeDescription)
        }.also { configureNode.add(it) }
        // An empty enum leaves a group node with no children. The group node is still added.
        enumEntries.forEach { entry ->
            val commandNode = DefaultMutableTreeNode().also { mainNode.add(it) }
            // Every call in this file builds a new Configure instance inside the lambda, so no two
            // children share a command object.
            val command = commandGet(entry)
            // Computed once and passed both as the displayed command line and again as the tenth
            // argument.
            val parametersList = command.getNlsCommandLine()
            commandNode.userObject = MesonCommandsCustomRunCommand(
                commandNodeText(entry),
                commandNodeIcon,
                parametersList,
                true,
                configuration,
                taskType,
                taskName(entry),
                null,
                progressTitle(entry),
                parametersList,
                commands = *arrayOf(command)
            )
        }
    }

    /**
     * Adds a single Dist leaf. It is enabled only when mesonVersion is at least Dist.SINCE, and it
     * is still shown when disabled. Nothing is added without a configuration.
     */
    private fun addDistNode(
        parentNode: DefaultMutableTreeNode,
        configuration: MesonBuildConfiguration?,
        mesonVersion: Version
    ) {
        if (configuration == null) {
            return
        }
        val isEnabledDist = mesonVersion >= MesonCommand.Dist.SINCE
        val distCommandNode = DefaultMutableTreeNode().also { parentNode.add(it) }
        val command = MesonCommand.Dist
        val commandLine = command.getNlsCommandLine()
        distCommandNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.dist.node.text"),
            AllIcons.Nodes.PpLibFolder,
            commandLine,
            isEnabledDist,
            configuration,
            ToolwindowAction.CREATE_RELEASE_ARCHIVE,
            MesonBundle.message("toolwindow.nodes.dist.node.dist.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.dist.node.dist.progress.title"),
            commandLine,
            commands = *arrayOf(command)
        )
    }

    /**
     * Adds the Install category with three leaves: plain install, install without rebuild, and
     * install of only changed files. The category node and all three leaves share isEnabledInstall
     * from Install.SINCE, and all leaves report ToolwindowAction.INSTALL.
     */
    private fun addInstallNode(
        parentNode: DefaultMutableTreeNode,
        configuration: MesonBuildConfiguration?,
        mesonVersion: Version
    ) {
        if (configuration == null) {
            return
        }
        val isEnabledInstall = mesonVersion >= MesonCommand.Install.SINCE
        val installMainNode = DefaultMutableTreeNode().apply {
            userObject = MesonCommandsTreeAction(
                MesonBundle.message("toolwindow.nodes.install.node.text"),
                AllIcons.Actions.Install,
                MesonBundle.message("toolwindow.nodes.install.node.description"),
                isEnabledInstall
            )
        }.also { parentNode.add(it) }
        val simpleInstallNode = DefaultMutableTreeNode().also { installMainNode.add(it) }
        // Each leaf builds its own Install instance, so the flag added by withNoRebuild or
        // withOnlyChanged stays on that leaf's command alone.
        val simpleInstallCommand = MesonCommand.Install()
        val simpleInstallCommandLine = simpleInstallCommand.getNlsCommandLine()
        simpleInstallNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.install.node.install.node.text"),
            AllIcons.Actions.Install,
            simpleInstallCommandLine,
            isEnabledInstall,
            configuration,
            ToolwindowAction.INSTALL,
            MesonBundle.message("toolwindow.nodes.install.node.install.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.install.node.install.progress.title"),
            simpleInstallCommandLine,
            commands = *arrayOf(simpleInstallCommand)
        )
        val noRebuildInstallNode = DefaultMutableTreeNode().also { installMainNode.add(it) }
        // Same as the plain install, with the no-rebuild option applied to a fresh command.
        val noRebuildInstallCommand = MesonCommand.Install().withNoRebuild()
        val noRebuildInstallCommandLine = noRebuildInstallCommand.getNlsCommandLine()
        noRebuildInstallNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.install.node.installnorebuild.node.text"),
            AllIcons.Actions.Install,
            noRebuildInstallCommandLine,
            isEnabledInstall,
            configuration,
            ToolwindowAction.INSTALL,
            MesonBundle.message("toolwindow.nodes.install.node.installnorebuild.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.install.node.installnorebuild.progress.title"),
            noRebuildInstallCommandLine,
            commands = *arrayOf(noRebuildInstallCommand)
        )
        val onlyChangesInstallNode = DefaultMutableTreeNode().also { installMainNode.add(it) }
        // Same as the plain install, with the only-changed option applied to a fresh command.
        val onlyChangesInstallCommand = MesonCommand.Install().withOnlyChanged()
        val onlyChangesInstallCommandLine = onlyChangesInstallCommand.getNlsCommandLine()
        onlyChangesInstallNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.install.node.installonlychanges.node.text"),
            AllIcons.Actions.Install,
            onlyChangesInstallCommandLine,
            isEnabledInstall,
            configuration,
            ToolwindowAction.INSTALL,
            MesonBundle.message("toolwindow.nodes.install.node.installonlychanges.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.install.node.installonlychanges.progress.title"),
            onlyChangesInstallCommandLine,
            commands = *arrayOf(onlyChangesInstallCommand)
        )
    }

    /**
     * Adds the Subprojects category with update, download and purge leaves. The category and all
     * three leaves share the flag from Subprojects.SINCE and report ToolwindowAction.SUBPROJECTS.
     * These leaves also take the workspace project path as an extra positional argument before the
     * command.
     */
    private fun addSubprojectsNode(
        parentNode: DefaultMutableTreeNode,
        configuration: MesonBuildConfiguration?,
        mesonVersion: Version
    ) {
        if (configuration == null) {
            return
        }
        // Read from MesonWorkspace on the event dispatch thread during each rebuild, and shared by
        // all three subproject leaves.
        val baseDir = MesonWorkspace.getInstance(project).projectPath
        val isEnabled = mesonVersion >= MesonCommand.Subprojects.SINCE
        val subprojectsNode = DefaultMutableTreeNode().apply {
            userObject = MesonCommandsTreeAction(
                MesonBundle.message("toolwindow.nodes.subprojects.node.text"),
                AllIcons.Hierarchy.Subtypes,
                MesonBundle.message("toolwindow.nodes.subprojects.node.description"),
                isEnabled
            )
        }.also { parentNode.add(it) }
        val updateSubprojectsNode = DefaultMutableTreeNode()
            .also { subprojectsNode.add(it) }
        val updateSubprojectsCommand = MesonCommand.Subprojects.Update
        val updateCommandLine = updateSubprojectsCommand.getNlsCommandLine()
        // The trailing baseDir and command are passed positionally here, whereas the other leaves
        // in this file use the named commands vararg.
        updateSubprojectsNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.subprojects.node.update.node.text"),
            AllIcons.Ide.Notification.PluginUpdate,
            updateCommandLine,
            isEnabled,
            configuration,
            ToolwindowAction.SUBPROJECTS,
            MesonBundle.message("toolwindow.nodes.subprojects.node.update.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.subprojects.node.update.progress.title"),
            updateCommandLine,
            baseDir,
            updateSubprojectsCommand
        )

        // Download leaf. It uses the shared enabled flag and baseDir like the update leaf.
        val downloadSubprojectsNode = DefaultMutableTreeNode().also { subprojectsNode.add(it) }
        val downloadSubprojectsCommand = MesonCommand.Subprojects.Download
        val downloadCommandLine = downloadSubprojectsCommand.getNlsCommandLine()
        downloadSubprojectsNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.subprojects.node.download.node.text"),
            AllIcons.Actions.Download,
            downloadCommandLine,
            isEnabled,
            configuration,
            ToolwindowAction.SUBPROJECTS,
            MesonBundle.message("toolwindow.nodes.subprojects.node.download.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.subprojects.node.download.progress.title"),
            downloadCommandLine,
            baseDir,
            downloadSubprojectsCommand
        )
        // Purge leaf. It uses the shared enabled flag and baseDir like the update and download
        // leaves.
        val purgeSubprojectsNode = DefaultMutableTreeNode().also { subprojectsNode.add(it) }
        val purgeSubprojectsCommand = MesonCommand.Subprojects.Purge
        val purgeCommandLine = purgeSubprojectsCommand.getNlsCommandLine()
        purgeSubprojectsNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.subprojects.node.purge.node.text"),
            AllIcons.Vcs.Remove,
            purgeCommandLine,
            isEnabled,
            configuration,
            ToolwindowAction.SUBPROJECTS,
            MesonBundle.message("toolwindow.nodes.subprojects.node.purge.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.subprojects.node.purge.progress.title"),
            purgeCommandLine,
            baseDir,
            purgeSubprojectsCommand
        )
    }

    /**
     * Adds a single Test leaf that is always enabled, with no version check. Nothing is added when
     * configuration is null.
     */
    private fun addTestNode(
        parentNode: DefaultMutableTreeNode,
        configuration: MesonBuildConfiguration?
    ) {
        if (configuration == null) {
            return
        }
        val testNode = DefaultMutableTreeNode().also { parentNode.add(it) }
        // MesonCommand.Test is used directly and not constructed, like Clean and Dist.
        val command = MesonCommand.Test
        val commandCommandLine = command.getNlsCommandLine()
        testNode.userObject = MesonCommandsCustomRunCommand(
            MesonBundle.message("toolwindow.nodes.test.node.text"),
            AllIcons.Scope.Tests,
            commandCommandLine,
            true,
            configuration,
            ToolwindowAction.TEST,
            MesonBundle.message("toolwindow.nodes.test.node.test.task.name"),
            null,
            MesonBundle.message("toolwindow.nodes.test.node.test.progress.title"),
            commandCommandLine,
            commands = *arrayOf(command)
        )
    }

    /**
     * Runs the selected node's action. It returns without effect when nothing is selected, when
     * the node is not a DefaultMutableTreeNode, when its user object is not a
     * MesonCommandsTreeAction, or when the action is disabled. The keyboard and mouse listeners
     * both call it, and it is public so outside code can too.
     */
    fun callCurrentAction() {
        val selectionPath = selectionPath ?: return
        val node = selectionPath.lastPathComponent as? DefaultMutableTreeNode ?: return
        val action = node.userObject as? MesonCommandsTreeAction ?: return
        // Disabled nodes, such as leaves that need a newer Meson version, stay visible and
        // selectable but do nothing when activated.
        if (!action.isEnabled) {
            return
        }
        // A node whose action property is null does nothing. Otherwise the function is called with
        // the tree's project.
        action.action?.invoke(project) ?: return
    }
}
