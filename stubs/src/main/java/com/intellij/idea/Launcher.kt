// The host's part of the start, and no more: reads the plugin descriptor, registers what it names,
// calls the application listeners, opens a directory as a project and performs an action, or runs a named command.
// Usage: Launcher [--action ID]... [PROJECT_DIR] [--action ID [FILE[:LINE:COL]] [--input TEXT]...]... [--run NAME [--debug [--at-stop ID [EXPR]]... | --executor ID]]
//        Launcher COMMAND [ARGS...]   (COMMAND: the name of a registered appStarter)
@file:JvmName("Launcher")

package com.intellij.idea

import com.intellij.build.BuildViewManager
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerEx
import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageExecutor
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.rt.coverage.data.LineData
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutorRegistry
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.jetbrains.cidr.cpp.profiling.MemoryProfileConsoleViewWrapper
import com.jetbrains.cidr.execution.build.CidrBuild
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.ex.InspectionToolWrapper
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.documentation.DocumentationProvider
import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.psi.PsiDocumentationTargetProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.ide.IdeView
import com.intellij.notification.Notification
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.ProjectComponent
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.externalSystem.autolink.UnlinkedProjectStartupActivity
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.progress.awaitThreadScopes
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenProcessor
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerManagerListener
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.settings.DebuggerSettingsCategory
import com.intellij.xdebugger.settings.XDebuggerSettings
import javax.swing.Icon
import com.intellij.ui.SimpleColoredComponent
import com.intellij.build.SyncViewManager
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.ProfilerError
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.wm.ToolWindow
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.util.ResourceBundle
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** The extension points whose activities run once a project is open, in this order. */
val STARTUP_ACTIVITY_POINTS = listOf(
  "com.intellij.initProjectActivity",
  "com.intellij.startupActivity",
  "com.intellij.postStartupActivity",
  "com.intellij.backgroundPostStartupActivity",
)

fun main(args: Array<String>) {
  val starter = args.firstOrNull()?.let { findAppStarter(it) }
  if (starter != null) {
    runAppStarter(starter, args)
    exitProcess(0)
  }
  // leading --action ID pairs are performed before the project opens (application actions, as Start Tracing)
  val opensAt = generateSequence(0) { it + 2 }.first { args.getOrNull(it) != "--action" }
  val actionAts = args.indices.filter { args[it] == "--action" }
  val actionAt = actionAts.firstOrNull { it > opensAt } ?: -1
  val projectDir = args.drop(opensAt).firstOrNull { !it.startsWith("--") && (actionAt < 0 || args.indexOf(it) < actionAt) }
  // each --action ID [FILE] in turn, as a user performs one action after another, and the --input TEXT typed into its dialog
  val actions = actionAts.map { at ->
    val first = (at + 2..minOf(at + 3, args.size - 2)).firstOrNull { args[it] == "--input" }
    val inputs = generateSequence(first) { (it + 2).takeIf { next -> args.getOrNull(next) == "--input" && next + 1 < args.size } }.map { args[it + 1] }.toList()
    Triple(args.getOrNull(at + 1), args.getOrNull(at + 2)?.takeUnless { file -> at < opensAt || file.startsWith("--") }, inputs)
  }
  val runName = args.indexOf("--run").let { if (it >= 0) args.getOrNull(it + 1) ?: "" else null }
  // each --at-stop ID [EXPR] in turn, as the user acts at the stops of a debug run
  val atStop = args.indices.filter { args[it] == "--at-stop" }.map { args.getOrNull(it + 1) to args.getOrNull(it + 2)?.takeUnless { e -> e.startsWith("--") } }
  if (actions.any { it.first == null } || runName == "" || atStop.any { it.first == null }) {
    System.err.println("usage: Launcher [--action ID]... [PROJECT_DIR] [--action ID [FILE[:LINE:COL]] [--input TEXT]...]... [--run NAME [--debug [--at-stop ID [EXPR]]... | --executor ID]]")
    exitProcess(2)
  }

  startApplication(args.toList())
  for ((actionId, _) in actions.take(opensAt / 2)) if (!performAction(actionId!!, null, null)) exitProcess(1)
  val project = projectDir?.let { openProject(Path.of(it)) }
  for ((actionId, actionFile, inputs) in actions.drop(opensAt / 2)) {
    // as the host's test input dialog answers the dialogs of a headless run: the user's typing, an input a dialog in turn (the last one for any later)
    actionInputs = ArrayDeque(inputs)
    if (inputs.isNotEmpty()) Messages.setTestInputDialog { actionInputs.removeFirstOrNull() ?: inputs.last() }
    val launched = project?.let { launchedIn(it) }.orEmpty()
    val performed = if (actionId == "ShowSettings") showSettings(project, actionFile, inputs) else performAction(actionId!!, project, actionFile)
    if (!performed) exitProcess(1)
    awaitThreadScopes()
    project?.let { awaitLaunched(it, launched) }
    BackgroundTaskQueue.waitForQueuedTasks()
    Messages.setTestInputDialog(null)
  }
  if (runName != null) {
    project?.let { awaitConfiguration(it, runName) }
    val executorId = args.indexOf("--executor").let { if (it >= 0) args.getOrNull(it + 1) else null }
    val exitCode = project?.let { runConfiguration(it, runName, executorId ?: if ("--debug" in args) DefaultDebugExecutor.EXECUTOR_ID else DefaultRunExecutor.EXECUTOR_ID,
                                                      atStop.map { (id, expression) -> id!! to expression }) }
    ApplicationManager.getApplication().dispose()
    exitProcess(exitCode ?: 1)
  }
  project?.let { FileEditorManager.getInstance(it).openFiles }?.forEach { printHighlights(project, it) }
  ApplicationManager.getApplication().dispose()
  project?.let { printOpenFiles(it) }
  project?.let { printMessages(it) }
  project?.getService(SyncViewManager::class.java)?.builds?.forEach { (id, text) -> println("Sync, $id:\n${text.trimEnd()}") }
  project?.let { printBalloons(it) }
  // the Project view's top nodes: the content roots of the modules
  project?.let { ModuleManager.getInstance(it).modules.flatMap { module -> ModuleRootManager.getInstance(module).contentRoots.map { root -> root.path } } }
    ?.takeIf { it.isNotEmpty() }?.let { println("Project view: ${it.joinToString()}") }
  // the tool windows the user showed, what each tab holds
  SwingUtilities.invokeAndWait {}
  project?.let { shownToolWindows(it) }?.filter { it.id != ToolWindowId.MESSAGES_WINDOW }?.forEach { window ->
    println("Tool window ${window.id}:")
    window.contentManager.contents.forEach { println("  Tab '${it.displayName.orEmpty()}':" + componentText(it.component).prependIndent("    ").let { text -> if (text.isBlank()) "" else "\n$text" }) }
  }
  project?.let { RunManager.getInstance(it).selectedConfiguration }?.let { println("Selected run configuration: ${it.name} (${it.type?.displayName})") }
  exitProcess(0)
}

/**
 * As at the host, where a configuration is chosen once the project's background work (e.g. listing CTest's tests) made
 * it, and run once the work its adding queued (a single file's build target) has ended.
 */
fun awaitConfiguration(project: Project, name: String) {
  val deadline = System.currentTimeMillis() + 30_000
  while (RunManager.getInstance(project).findConfigurationByName(name) == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
  // it is found once the listeners told of it queued that work
  BackgroundTaskQueue.waitForQueuedTasks()
}

/** The coroutines running in the project's scope and its services' scopes under it (jobs that no coroutine runs). */
fun launchedIn(project: Project): Set<Job> {
  fun under(job: Job): List<Job> = job.children.toList().flatMap { if (it is CompletableJob) under(it) else listOf(it) }
  return under((project as ComponentManagerImpl).coroutineScope.coroutineContext.job).toSet()
}

/** Waits for the coroutines launched in the project's scopes since [before] (CMake's load after CMake.CreateLists), as the open host lets them end. */
fun awaitLaunched(project: Project, before: Set<Job>) = runBlocking {
  while (true) (launchedIn(project) - before).ifEmpty { return@runBlocking }.joinAll()
}

/** The files open in the editor; of one that is not on disk (an in-memory report, as the compiler info), its text as well. */
fun printOpenFiles(project: Project) = FileEditorManager.getInstance(project).openFiles.forEach { file ->
  println("Open in the editor: ${file.path}" + if (file.isInLocalFileSystem) "" else ":\n" + String(file.contentsToByteArray()).trimEnd().prependIndent("  "))
}

/** The consoles of the Messages tool window (a build's log), as the host shows them. */
fun printMessages(project: Project) = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW)?.contentManager?.contents
  ?.forEach { content -> (content.component as? ConsoleViewImpl)?.let { println("Messages, ${content.displayName}:\n${it.text.trimEnd()}") } }

/** The balloons shown over tool window buttons, then the notifications shown (`Notification.notify`), their text as the user reads it. */
fun printBalloons(project: Project) {
  fun text(html: String) = html.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
  ToolWindowManager.getInstance(project).balloons.forEach { (id, html) -> println("Balloon over the $id tool window: ${text(html)}") }
  Notification.getShown().forEach { println("Notification (${it.type}): ${listOfNotNull(it.title?.ifBlank { null }, it.content).joinToString(": ") { html -> text(html) }}") }
}

/** The registered application starter (appStarter) whose command name is [command], if any. */
fun findAppStarter(command: String): ApplicationStarter? =
  ExtensionPointName.create<ApplicationStarter>("com.intellij.appStarter").extensionList.firstOrNull { it.commandName == command }

/** Runs a named command as the host does: premain with the command line, the application's start, then main. */
fun runAppStarter(starter: ApplicationStarter, args: Array<String>) {
  println("Application starter '${starter.commandName}' (${starter.javaClass.name})")
  starter.premain(args.toList())
  startApplication(args.toList())
  starter.main(args)
}

/** Loads the descriptor, sets up the application with its services, and calls its application listeners. */
fun startApplication(args: List<String>): ApplicationImpl {
  val descriptor = PluginDescriptorLoader.loaded()
  val application = ApplicationImpl(descriptor.applicationListeners)
  com.intellij.openapi.application.impl.LaterInvocator.leaveAllModals()
  descriptor.applicationServices.forEach { application.registerService(it.serviceInterface, it.serviceImplementation) }
  ApplicationManager.setApplication(application)
  descriptor.applicationServices.filter { it.preload }.forEach { application.getService(Class.forName(it.serviceInterface)) }
  val fileTypes = PluginDescriptorLoader.registerFileTypes(descriptor)
  HOST_EDITOR_ACTIONS.forEach { (id, perform) -> if (ActionManager.getInstance().getAction(id) == null) ActionManager.getInstance().registerAction(id, EditorAction(perform)) }
  // the host's action that shows each registered tool window
  descriptor.extensions().filter { it.extensionPoint() == "com.intellij.toolWindow" }.mapNotNull { it.attributes()["id"] }.forEach {
    ActionManager.getInstance().registerAction("Activate${it.replace(" ", "")}ToolWindow", ActivateToolWindowAction(it))
  }
  println("Loaded plugin '${descriptor.id}': ${descriptor.applicationServices.size} application services, " +
          "${descriptor.projectServices.size} project services, ${descriptor.extensionPoints.size} extension points, " +
          "${descriptor.extensions.size} extensions ($fileTypes file types), ${descriptor.actions.size} actions, " +
          "${descriptor.applicationListeners.size + descriptor.projectListeners.size} listeners")
  descriptor.applicationListeners.forEach { println("Application listener: ${it.className} on ${it.topic}") }
  val lifecycle = application.messageBus.syncPublisher(AppLifecycleListener.TOPIC)
  lifecycle.appFrameCreated(args)
  lifecycle.appStarted()
  for (listener in ExtensionPointName.create<ApplicationInitializedListener>("com.intellij.applicationInitializedListener").extensionList) {
    println("Application initialized listener: ${listener.javaClass.name}")
    runBlocking { listener.execute(this) }
  }
  return application
}

/**
 * Opens the directory through the first open processor that accepts it, then runs the startup activities, links the
 * external projects found in it and waits for the tasks the open queued on background task queues.
 */
fun openProject(dir: Path): Project {
  val file = LocalFileSystem.getInstance().findFileByNioFile(dir) ?: error("No such directory: $dir")
  var project: Project? = null
  for (processor in ProjectOpenProcessor.EXTENSION_POINT_NAME.extensionList) {
    if (processor.canOpenProject(file)) {
      println("Project open processor '${processor.name}' (${processor.javaClass.name}) accepts ${file.path}")
      project = processor.doOpenProject(file, null, false)
      if (project != null) break
    }
  }
  if (project == null) {
    project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
  }
  println("Opened project '${project.name}' at ${project.basePath}")
  // as the host's, the project's inspection profile holds the registered inspections, on when they are enabled by default
  val profile = InspectionProjectProfileManager.getInstance(project).currentProfile
  for (entry in PluginDescriptorLoader.loaded().extensions().filter { it.extensionPoint() in setOf("com.intellij.localInspection", "com.intellij.globalInspection") }) {
    val tool = InspectionToolWrapper<InspectionProfileEntry, Any>(ExtensionsAreaImpl.getInstance().createExtension(entry) as InspectionProfileEntry)
    profile.addTool(tool)
    if (entry.attributes()["enabledByDefault"] != "true") profile.setToolEnabled(tool.shortName, false, project)
  }
  // dumb-mode tasks and the work waiting for smart mode wait for the startup activities, as for the host's scanning at open
  DumbService.whileOpening(project) {
    for (component in PluginDescriptorLoader.loaded().projectComponents) {
      println("Project component: $component")
      var instance: Any? = null
      // what the component asks to run once the project is initialized runs once it is made, as it is made first in the host
      StartupManager.initializeComponent(project) { instance = project.getService(PluginDescriptorLoader.loadClass(component)) }
      (instance as? ProjectComponent)?.projectOpened()
    }
    runStartupActivities(project)
  }
  runBlocking { UnlinkedProjectStartupActivity().execute(project) }
  BackgroundTaskQueue.waitForQueuedTasks()
  return project
}

fun runStartupActivities(project: Project) {
  for (point in STARTUP_ACTIVITY_POINTS) {
    for (activity in ExtensionPointName.create<Any>(point).extensionList) {
      println("Startup activity: ${activity.javaClass.name}")
      when (activity) {
        is ProjectActivity -> runBlocking { activity.execute(project) }
        is StartupActivity -> activity.runActivity(project)
        is InitProjectActivity -> runBlocking { activity.run(project) }
      }
    }
  }
}

/** Updates and, when it is enabled, performs a registered action, [data] added to its context; false when it is not there or not enabled. */
fun performAction(id: String, project: Project?, filePath: String?, data: Map<String, Any?> = emptyMap()): Boolean {
  // else a button of a shown tool window's toolbar, by its text, as the user clicks it
  val action = ActionManager.getInstance().getAction(id) ?: project?.let { shownToolWindows(it) }?.firstNotNullOfOrNull { window ->
    window.contentManager.contents.firstNotNullOfOrNull { toolbarActions(it.component).flatMap(::withPopupItems).firstOrNull { action -> buttonText(action) == id } }
  }
  if (action == null && project != null && shownToolWindows(project).any { window -> window.contentManager.contents.any { selectRow(it.component, id) } }) {
    println("Selected the row '$id'")
    // as the user waits for the command a node started: until the Stop button of its build console turns off
    ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW)?.contentManager?.contents?.forEach { content ->
      (content.component?.getClientProperty(CidrBuild.BuildContext::class.java) as? CidrBuild.BuildContext)?.let { runCatching { it.result.get() } }
    }
    return true
  }
  if (action == null) {
    println("No action registered with id $id")
    return false
  }
  // FILE:LINE:COL (1-based) puts the caret there
  val place = filePath?.let { Regex("(.*):(\\d+):(\\d+)").matchEntire(it) }?.takeUnless { Path.of(filePath).toFile().exists() }?.destructured
  val file: VirtualFile? = (place?.component1() ?: filePath)?.let { LocalFileSystem.getInstance().findFileByPath(Path.of(it).toAbsolutePath().toString()) }
  // The action's file is the one open in the editor, as when it is performed there.
  if (file != null && project != null && !file.isDirectory) FileEditorManager.getInstance(project).openFile(file, true)
  val psiFile = if (file != null && project != null) PsiManager.getInstance(project).findFile(file) else null
  val editor = file?.let { editorOf(project, it) }
  if (editor != null && place != null) {
    val document = editor.document
    val line = (place.component2().toInt() - 1).coerceIn(0, maxOf(document.lineCount - 1, 0))
    editor.caretModel.moveToOffset(minOf(document.getLineStartOffset(line) + place.component3().toInt() - 1, document.getLineEndOffset(line)))
  }
  // the daemon's passes highlight a file once it is open in the editor, before the user acts there
  if (editor != null && psiFile != null && project != null) runHighlightingPasses(project, psiFile, editor)
  val caretOffset = editor?.caretModel?.offset ?: 0
  val context = DataContext { key ->
    when (key) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> file?.let { arrayOf(it) }
      PlatformCoreDataKeys.MODULE.name -> if (file != null && project != null) ModuleUtilCore.findModuleForFile(file, project) else null
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.CARET.name -> editor?.caretModel?.currentCaret
      CommonDataKeys.PSI_FILE.name -> psiFile
      CommonDataKeys.PSI_ELEMENT.name -> psiFile?.let { it.findReferenceAt(caretOffset)?.resolve() ?: it.findElementAt(caretOffset) }
      // the project view's: the selected folder, or the folder of the selected file
      LangDataKeys.IDE_VIEW.name -> project?.let { file?.let { if (it.isDirectory) it else it.parent } }
        ?.let { PsiManager.getInstance(project).findDirectory(it) }
        ?.let { dir -> object : IdeView { override fun getDirectories() = arrayOf(dir); override fun getOrChooseDirectory() = dir } }
      else -> data[key]
    }
  }
  // as the user picks it from the main menu
  val event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.MAIN_MENU, context)
  action.update(event)
  if (!event.presentation.isEnabledAndVisible) {
    println("Action $id (${action.javaClass.name}) is not enabled here")
    return false
  }
  println("Performing action $id (${action.javaClass.name})")
  action.actionPerformed(event)
  return true
}

/** The inputs of the action being performed that its dialogs have not taken yet. */
var actionInputs = ArrayDeque<String>()

/**
 * The host's Settings dialog (its ShowSettings action) at the registered settings page whose id or display name is [page],
 * or at a page the registered debugger settings give, by its display name, shown as [showConfigurable] shows it; false when
 * no page is registered under that name. A page an action opens takes the action's inputs not taken yet, in turn.
 */
@JvmOverloads
fun showSettings(project: Project?, page: String?, inputs: List<String> = actionInputs.toList().also { actionInputs.clear() }
  .ifEmpty { listOfNotNull(Messages.getTestInputDialog()?.show("Settings")) }): Boolean {
  val entry = PluginDescriptorLoader.loaded().extensions().firstOrNull {
    it.extensionPoint() in setOf("com.intellij.applicationConfigurable", "com.intellij.projectConfigurable") &&
    page in listOf(it.attributes()["id"], it.attributes()["displayName"], it.attributes()["key"]?.let { key -> ResourceBundle.getBundle(it.attributes()["bundle"]!!).getString(key) })
  }
  // a page of the class the element names is made for the project the dialog is opened for, as in the host
  val configurable = entry?.let { e -> e.attributes()["instance"]?.takeIf { project != null }?.let { PluginDescriptorLoader.instantiate(it, ApplicationManager.getApplication(), project!!) }
                                       ?: ExtensionsAreaImpl.getInstance().createExtension(e) }
    .let { if (it is ConfigurableProvider) it.createConfigurable() else it } as? Configurable
    ?: XDebuggerSettings.EXTENSION_POINT.extensionList.flatMap { settings -> DebuggerSettingsCategory.entries.flatMap { settings.createConfigurables(it) } }
      .firstOrNull { it.displayName == page }
  if (configurable == null) {
    println("No settings page registered as $page")
    return false
  }
  showConfigurable(project, configurable, inputs)
  return true
}

/**
 * A settings page in a dialog: the page is reset and shown, the user acts on it with [inputs] in turn, and OK applies it
 * when it is modified. Prints whether it is modified after the reset, and after the typing; true when OK closed the dialog.
 */
fun showConfigurable(project: Project?, configurable: Configurable, inputs: List<String>): Boolean {
  // the field a clicked label leads to, which the typing goes to
  var focused: JComponent? = null
  // as in the host's settings dialog, the page is made, reset, edited and applied on the dispatch thread; its own background work,
  // started there as it is made, reset and opened (the tools on PATH it looks up), is watched
  val (pageWork, component, dialog) = onDispatchThread {
    val pageWork = com.intellij.util.concurrency.AppExecutorUtil.watchPooledTasks()
    val component = configurable.createComponent()
    configurable.reset()
    println("Settings page '${configurable.displayName}' after reset: ${if (configurable.isModified) "modified" else "unmodified"}")
    val dialog = object : DialogWrapper(project) {
      init {
        title = "Settings"
        init()
      }
      override fun createCenterPanel() = component
      override fun getPreferredFocusedComponent() = focused ?: configurable.preferredFocusedComponent
      override fun doOKAction() {
        println("Settings page '${configurable.displayName}' after the edit: ${if (configurable.isModified) "modified" else "unmodified"}")
        component?.let { println(componentText(it).prependIndent("  ")) }
        try {
          if (configurable.isModified) configurable.apply()
        }
        catch (e: ConfigurationException) {
          return setErrorText(e.message)
        }
        // the page applied itself: its panel is not applied again
        close(OK_EXIT_CODE)
      }
    }
    pageWork.stopWatching()
    Triple(pageWork, component, dialog)
  }
  // the page is shown until it has shown what it loads, before the user acts: its pooled work has ended and what that posted
  // to the dispatch thread has run (where the page is not opened on that thread), and its own updates (the editor of the selected item) are made
  if (!SwingUtilities.isEventDispatchThread()) {
    pageWork.await()
    SwingUtilities.invokeAndWait {}
  }
  com.intellij.util.Alarm.waitForRequestsDueWithin(500)
  // each input in turn, as the user's clicks and typing: one that is the text of a row of the page's list (a CMake profile)
  // selects it, one that is the text or name of an enabled button the page shows (its profiles list's Copy, a profile's Enable check
  // box, a path's ..., the clicked field's first) presses it, and a dialog the button opens (a file chooser) takes the next input;
  // one that is the text of a label (with or without its colon) clicks into its field; in a clicked combo box, one that is an
  // item as shown selects it; another is typed then into the clicked field, else the focused one (a show while OK is off types
  // it), and OK is pressed once the page's checks of it have ended
  val typing = Messages.getTestInputDialog()
  val turns = ArrayDeque(inputs)
  Messages.setTestInputDialog { turns.removeFirstOrNull() }
  fun buttons(c: Component): List<AbstractButton> = if (!c.isVisible) emptyList() else listOfNotNull(c as? AbstractButton) + (c as? Container)?.components.orEmpty().flatMap(::buttons)
  fun typable(c: Component): Boolean = c is JTextComponent && c.isEditable && c.isEnabled || c is javax.swing.JComboBox<*> && c.isEditable && typable(c.editor.editorComponent) ||
                                       (c as? Container)?.components.orEmpty().any(::typable)
  dialog.okAction.isEnabled = false
  while (turns.isNotEmpty()) {
    val text = turns.removeFirst()
    val combo = focused as? javax.swing.JComboBox<*>
    val item = combo?.let { box -> (0 until box.itemCount).firstOrNull { shownItem(box, box.getItemAt(it)) == text } }
    val own = focused?.let(::buttons).orEmpty()
    val acted = text.isNotEmpty() && component != null && (item?.also {
      println("Chose '$text' in the combo box")
      SwingUtilities.invokeAndWait { combo.selectedIndex = it }
    } != null || selectListRow(component, text).also { if (it) focused = null } ||
      (own + buttons(component)).firstOrNull { it.text == text || it.name == text }?.takeIf { it.isEnabled }?.let {
      println("Pressed the button '${it.text ?: it.name}' of the page")
      if (it !in own) focused = null
      SwingUtilities.invokeAndWait(it::doClick)
    } != null || labelField(component, text)?.also {
      println("Clicked the label '$text' of the page")
      focused = it
    } != null)
    // a clicked field that takes no typing (not enabled; a combo box's item that cannot be edited) is not typed into
    if (!acted && focused?.let(::typable) == false)
      println("'$text' is not typed: " + (combo?.let { box -> "the combo box's items are " + (0 until box.itemCount).joinToString { shownItem(box, box.getItemAt(it)) } } ?: "the field is not enabled"))
    else if (!acted) {
      val next = Messages.setTestInputDialog { text }
      onDispatchThread(dialog::show)
      Messages.setTestInputDialog(next)
    }
    com.intellij.util.Alarm.waitForRequestsDueWithin(500)
  }
  com.intellij.util.ui.awaitShowingScopes()
  dialog.okAction.isEnabled = true
  onDispatchThread(dialog::show)
  Messages.setTestInputDialog(typing)
  onDispatchThread(configurable::disposeUIResources)
  return dialog.isOK
}

/** Runs [work] on the dispatch thread while the caller waits, as the host's dialogs act there; what it returns or throws is the caller's. */
private fun <T> onDispatchThread(work: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return work()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(work) }
  return result!!.getOrThrow()
}

/** The host's editor actions, by their ids, that the language extensions registered for the file's language answer. */
val HOST_EDITOR_ACTIONS: Map<String, (Editor, PsiFile) -> Unit> =
  mapOf("CodeCompletion" to ::showCompletion, "QuickJavaDoc" to ::showDocumentation, "GotoDeclaration" to ::gotoDeclaration)

/** A host action performed in the editor: enabled where the data context holds an editor and its PSI file. */
class EditorAction(private val perform: (Editor, PsiFile) -> Unit) : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.getData(CommonDataKeys.EDITOR) != null && e.getData(CommonDataKeys.PSI_FILE) != null
  }

  override fun actionPerformed(e: AnActionEvent) = perform(e.getData(CommonDataKeys.EDITOR)!!, e.getData(CommonDataKeys.PSI_FILE)!!)
}

/** The host's action that shows a registered tool window (Activate<ID>ToolWindow): enabled while the window is available. */
class ActivateToolWindowAction(private val toolWindowId: String) : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project?.let { ToolWindowManager.getInstance(it).getToolWindow(toolWindowId) }?.isAvailable == true
  }

  override fun actionPerformed(e: AnActionEvent) = ToolWindowManager.getInstance(e.project!!).getToolWindow(toolWindowId)!!.activate(null)
}

fun shownToolWindows(project: Project): List<ToolWindow> =
  ToolWindowManager.getInstance(project).let { manager -> manager.toolWindowIdSet.sorted().mapNotNull { manager.getToolWindow(it) }.filter { it.isVisible } }

/**
 * Selects the row of a table in [component] whose text is [text] or starts with it, as the user clicks it, or double-clicks
 * such a node of a tree, as the user runs it (the Meson window's commands); false when none does.
 */
fun selectRow(component: Component, text: String): Boolean = when (component) {
  is JTable -> (0 until component.rowCount).firstOrNull { row ->
    val shown = (0 until component.columnCount).joinToString(" ") { componentText(component.prepareRenderer(component.getCellRenderer(row, it), row, it)) }
    shown == text || shown.startsWith("$text ")
  }?.also { row -> SwingUtilities.invokeAndWait { component.setRowSelectionInterval(row, row) } } != null
  is JTree -> treeRows(component).firstOrNull { (_, shown) -> shown == text || shown.startsWith("$text ") }?.also { (path, shown) ->
    println("Double-clicked the node '$shown'")
    SwingUtilities.invokeAndWait {
      component.selectionPath = path
      component.dispatchEvent(java.awt.event.MouseEvent(component, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 2, false, java.awt.event.MouseEvent.BUTTON1))
    }
  } != null
  is Container -> component.components.any { selectRow(it, text) }
  else -> false
}

/** The field of the label in [component] that reads [text], with or without its colon: the label's labelFor, else the component after it. */
fun labelField(component: Component, text: String): JComponent? = when (component) {
  is JLabel -> (component.labelFor ?: component.parent?.components?.let { it.drop(it.indexOf(component) + 1).firstOrNull { next -> next !is JLabel } })
    .takeIf { component.isVisible && componentText(component).removeSuffix(":") == text.removeSuffix(":") } as? JComponent
  is Container -> component.components.firstNotNullOfOrNull { labelField(it, text) }
  else -> null
}

/** The text a combo box's renderer shows for [item]. */
fun shownItem(combo: javax.swing.JComboBox<*>, item: Any?): String {
  @Suppress("UNCHECKED_CAST") val box = combo as javax.swing.JComboBox<Any?>
  return componentText(box.renderer.getListCellRendererComponent(JList(), item, -1, false, false))
}

/** Selects the row of a list in [component] whose text is [text], as the user clicks it; false when none does. */
fun selectListRow(component: Component, text: String): Boolean = when (component) {
  is JList<*> -> (0 until component.model.size).firstOrNull { row ->
    @Suppress("UNCHECKED_CAST") val list = component as JList<Any?>
    componentText(list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(row), row, false, false)) == text
  }?.also { row ->
    println("Selected the row '$text' of the page")
    SwingUtilities.invokeAndWait { component.selectedIndex = row }
  } != null
  is Container -> component.components.any { selectListRow(it, text) }
  else -> false
}

/** The nodes under a tree's root, in order, each with its path and the text its renderer shows. */
fun treeRows(tree: JTree): List<Pair<javax.swing.tree.TreePath, String>> = tree.model.let { model ->
  fun rows(path: javax.swing.tree.TreePath): List<Pair<javax.swing.tree.TreePath, String>> = (0 until model.getChildCount(path.lastPathComponent)).flatMap { i ->
    val child = model.getChild(path.lastPathComponent, i)
    val cell = tree.cellRenderer.getTreeCellRendererComponent(tree, child, false, false, model.isLeaf(child), 0, false)
    listOf(path.pathByAddingChild(child) to componentText(cell).ifBlank { child.toString() }) + rows(path.pathByAddingChild(child))
  }
  model.root?.let { rows(javax.swing.tree.TreePath(it)) }.orEmpty()
}

/** The actions of the toolbars in [component], in order. */
fun toolbarActions(component: Component): List<AnAction> {
  val toolbar = (component as? JComponent)?.getClientProperty(ActionToolbar::class.java) as ActionToolbar?
  return toolbar?.actionGroup?.getChildren(null)?.filter { it !is Separator }
         ?: (component as? Container)?.components?.flatMap { toolbarActions(it) }.orEmpty()
}

/** A toolbar button's text; for a button with an icon alone, its description, else a group's icon name (`actions/more.svg`: More), else its action's class name. */
fun buttonText(action: AnAction): String = action.templateText ?: action.templatePresentation.description
  ?: (action.templatePresentation.icon as? com.intellij.ui.IconManager.ResourceIcon)?.takeIf { action is ActionGroup }?.path?.substringAfterLast('/')?.substringBefore('.')?.replaceFirstChar { it.uppercase() }
  ?: action.javaClass.simpleName

/** A toolbar button and, for a popup group, the items the host shows on its click. */
fun withPopupItems(action: AnAction): List<AnAction> =
  listOf(action) + ((action as? ActionGroup)?.takeIf { it.isPopup }?.getChildren(null)?.filter { it !is Separator }.orEmpty())

/** What [component] shows, as text: a console's text, a tree's nodes, a list's and a table's rows, labels, fields, buttons, check boxes, combo boxes, toolbars; one row of a grid bag layout a line. */
fun componentText(component: Component): String = when {
  component is ConsoleViewImpl -> component.text.trimEnd()
  (component as? JComponent)?.getClientProperty(ActionToolbar::class.java) != null ->
    toolbarActions(component).joinToString(" ") { action ->
      val items = withPopupItems(action).drop(1)
      "[${buttonText(action)}${if (items.isEmpty()) "" else items.joinToString(", ", ": ") { buttonText(it) }}]"
    }
  component is JTree -> treeRows(component).joinToString("\n") { (path, text) -> "  ".repeat(path.pathCount - 2) + text }
  component is JList<*> -> (0 until component.model.size).joinToString("\n") { row ->
    @Suppress("UNCHECKED_CAST") val list = component as JList<Any?>
    val value = list.model.getElementAt(row)
    componentText(list.cellRenderer.getListCellRendererComponent(list, value, row, false, false)).ifBlank { value.toString() }
  }
  component is JTable -> (0 until component.rowCount).joinToString("\n") { row ->
    (0 until component.columnCount).joinToString(" | ") { column ->
      val value = component.getValueAt(row, column)
      componentText(component.prepareRenderer(component.getCellRenderer(row, column), row, column)).ifBlank { value?.toString().orEmpty() }
    }
  }
  component is SimpleColoredComponent -> component.getCharSequence(false)
  component is JLabel -> component.text.orEmpty().replace(Regex("<[^>]*>"), "").trim()
  // an empty field shows its empty text (e.g. what is detected in place of a blank path)
  component is com.intellij.ui.components.JBTextField -> component.text.orEmpty().ifEmpty { component.emptyText.text }
  // read under its document's lock, as a page may set its text from a thread of its own meanwhile
  component is javax.swing.JEditorPane && component.contentType == "text/html" ->
    StringBuilder().also { text -> component.document.render { text.append(component.text.orEmpty()) } }.replace(Regex("(?is)<head>.*?</head>|<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
  component is JTextComponent -> component.text.orEmpty()
  component is javax.swing.JCheckBox -> (if (component.isSelected) "[x] " else "[ ] ") + component.text.orEmpty()
  component is AbstractButton -> component.text?.takeIf { it.isNotBlank() }?.let { "[$it]" }.orEmpty()
  // as its renderer shows the selected item; an editable one as its editor shows it
  component is javax.swing.JComboBox<*> -> (if (component.isEditable) "" else shownItem(component, component.selectedItem)).ifBlank { component.selectedItem?.toString().orEmpty() }
    .ifEmpty { component.editor?.editorComponent?.let(::componentText).orEmpty() }
  // the cells of one row of a grid bag layout on one line
  component is Container -> {
    val grid = component.layout as? java.awt.GridBagLayout
    component.components.filter { it.isVisible }.map { (grid?.getConstraints(it)?.gridy?.takeIf { y -> y >= 0 } ?: Any()) to componentText(it) }
      .filter { it.second.isNotBlank() }.groupBy({ it.first }, { it.second }).values.joinToString("\n") { it.joinToString(" ") }
  }
  else -> ""
}

/** The extensions of [point] registered for the file's language (or a base language of it, or any), newly made. */
fun languageExtensions(point: String, file: PsiFile): List<Pair<PluginDescriptorLoader.ExtensionEntry, Any>> {
  val ids = generateSequence(file.language) { it.baseLanguage }.map { it.id }.toSet() + "any"
  return PluginDescriptorLoader.loaded().extensions().filter { it.extensionPoint() == point && it.attributes()["language"] in ids }
    .map { it to ExtensionsAreaImpl.getInstance().createExtension(it) }
}

/** The editor the file was opened in. */
fun editorOf(project: Project?, file: VirtualFile): Editor? =
  EditorFactory.getInstance().allEditors.firstOrNull { it.virtualFile == file && (project == null || it.project == project) }

/** Line:column (1-based) of an offset in a text. */
fun position(text: CharSequence, offset: Int): String {
  val before = text.subSequence(0, offset.coerceIn(0, text.length))
  return "${before.count { it == '\n' } + 1}:${offset - before.lastIndexOf('\n')}"
}

/** Code completion at the caret: the registered contributors fill the lookup, in a copy of the file with the dummy identifier typed there. */
fun showCompletion(editor: Editor, file: PsiFile) {
  val offset = editor.caretModel.offset
  val text = StringBuilder(file.text).insert(offset, CompletionUtil.DUMMY_IDENTIFIER).toString()
  val copy = PsiFileFactory.getInstance(file.project).createFileFromText(file.name, file.language, text)
  // a language with no parser gives no copy, and nothing is offered
  val position = copy?.findElementAt(offset)
  val result = CompletionResultSet()
  for ((_, contributor) in languageExtensions("com.intellij.completion.contributor", file)) {
    if (position == null || result.isStopped) break
    (contributor as CompletionContributor).fillCompletionVariants(CompletionParameters(position, file.findElementAt(offset)), result)
  }
  val lookup = result.elements.map { it.lookupString }
  println(if (lookup.isEmpty()) "No completion at ${file.name}:${position(file.text, offset)}" else "Completion: ${lookup.joinToString(" ")}")
}

/** Quick documentation at the caret: the registered documentation target of the element there (or of the one its reference resolves to), rendered as text. */
fun showDocumentation(editor: Editor, file: PsiFile) {
  val offset = editor.caretModel.offset
  val leaf = file.findElementAt(offset)
  val elements = listOfNotNull(file.findReferenceAt(offset)?.resolve()) + generateSequence(leaf) { it.parent }.takeWhile { it !is PsiFile }
  val target = elements.firstNotNullOfOrNull { element -> PsiDocumentationTargetProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.documentationTarget(element, leaf) } }
  var result = target?.computeDocumentation()
  if (result is DocumentationResult.Async) result = runBlocking { result.supplier() }
  val html = (result as? DocumentationResult.Documentation)?.content?.html
    ?: elements.firstNotNullOfOrNull { element -> languageExtensions("com.intellij.lang.documentationProvider", file).firstNotNullOfOrNull { (it.second as DocumentationProvider).generateDoc(element, leaf) } }
  if (html == null) {
    println("No documentation at ${file.name}:${position(file.text, offset)}")
    return
  }
  val text = html.replace(Regex("(?is)<(style|script|head)\\b.*?</\\1>"), "").replace(Regex("(?i)<br\\s*/?>|</(p|div|h\\d|li|pre|tr|dt|dd)>"), "\n")
    .replace(Regex("<[^>]*>"), "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
    .replace(Regex("&#(\\d+);")) { String(Character.toChars(it.groupValues[1].toInt())) }.replace("&amp;", "&")
  println("Documentation:\n" + text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n"))
}

/** Go to declaration at the caret: where the reference there resolves to, opened in the editor. */
fun gotoDeclaration(editor: Editor, file: PsiFile) {
  val offset = editor.caretModel.offset
  val target = file.findReferenceAt(offset)?.resolve()
  val targetFile = target?.containingFile?.virtualFile
  if (target == null || targetFile == null) {
    println("No declaration found at ${file.name}:${position(file.text, offset)}")
    return
  }
  FileEditorManager.getInstance(file.project).openFile(targetFile, true)
  println("Declaration: ${targetFile.path}:${position(target.containingFile.text, target.textOffset)}")
}

/**
 * What the host's highlighting daemon shows in an open file: the registered annotators, external annotators and local
 * inspections enabled by default of its language, run on the file, and the parser's error elements; each highlight with its
 * severity, place and message.
 */
fun printHighlights(project: Project, vfile: VirtualFile) {
  val file = PsiManager.getInstance(project).findFile(vfile) ?: return
  val editor = editorOf(project, vfile)
  val highlights = ArrayList<Triple<Int, String, String>>()
  val holder = object : AnnotationHolder {
    var element: PsiElement? = null
    override fun getCurrentElement() = element
    override fun add(annotation: Annotation) {
      highlights.add(Triple(annotation.startOffset, annotation.severity.name, annotation.message.ifEmpty { annotation.textAttributes?.externalName ?: "" }))
    }
  }
  val elements = ArrayList<PsiElement>()
  fun collect(element: PsiElement) {
    elements.add(element)
    generateSequence(element.firstChild) { it.nextSibling }.forEach { collect(it) }
  }
  collect(file)
  for ((_, annotator) in languageExtensions("com.intellij.annotator", file)) elements.forEach { holder.element = it; (annotator as Annotator).annotate(it, holder) }
  for ((_, annotator) in languageExtensions("com.intellij.externalAnnotator", file)) {
    @Suppress("UNCHECKED_CAST") val external = annotator as ExternalAnnotator<Any?, Any?>
    val info = if (editor != null) external.collectInformation(file, editor, false) else external.collectInformation(file)
    holder.element = null
    if (info != null) external.apply(file, external.doAnnotate(info), holder)
  }
  for ((entry, inspection) in languageExtensions("com.intellij.localInspection", file)) {
    if (entry.attributes()["enabledByDefault"] != "true") continue
    val problems = ProblemsHolder(file, true)
    val visitor = (inspection as LocalInspectionTool).buildVisitor(problems, true, LocalInspectionToolSession(file))
    elements.forEach { it.accept(visitor) }
    problems.results.forEach { highlights.add(Triple(it.element.textRange.startOffset, entry.attributes()["level"] ?: "WARNING", it.description)) }
  }
  if (editor != null) runHighlightingPasses(project, file, editor).forEach { highlights.add(Triple(it.startOffset, it.severity.name, it.description.orEmpty())) }
  // the parser's error elements, shown as errors
  elements.filterIsInstance<com.intellij.psi.PsiErrorElement>().forEach { highlights.add(Triple(it.textRange.startOffset, "ERROR", it.errorDescription)) }
  println("Highlights in ${vfile.path}:" + if (highlights.isEmpty()) " none" else "")
  highlights.sortedBy { it.first }.forEach { (offset, severity, message) -> println("  $severity ${position(file.text, offset)} $message") }
}

/**
 * Runs the project's run configuration of that name as the Run (or Debug) menu does: its before-run tasks, then the first
 * registered runner that accepts it for the executor, on the active target. Prints the run's output and returns its exit
 * code, and the test tree when the run's console is a test console, the errors when it is a memory tool's; null when there is no such configuration or executor, no
 * runner, a failed before-run task or no process. A debug run performs the [atStop] actions at its stops (see [showDebugSessions]).
 */
fun runConfiguration(project: Project, name: String, executorId: String, atStop: List<Pair<String, String?>> = emptyList()): Int? {
  val settings = RunManager.getInstance(project).findConfigurationByName(name)
  if (settings == null) {
    println("No run configuration named '$name' (the project has: ${RunManager.getInstance(project).allSettings.joinToString { it.name }})")
    return null
  }
  val executor = ExecutorRegistry.getInstance().getExecutorById(executorId)
  if (executor == null) {
    println("No registered executor '$executorId'")
    return null
  }
  val builder = ExecutionUtil.createEnvironment(executor, settings)
  if (builder == null) {
    println("No registered runner runs '$name' with the ${executor.id} executor")
    return null
  }
  val environment = builder.target(ExecutionTargetManager.getActiveTarget(project)).build()
  val configuration = settings.configuration
  // as the host does before a run: an error in the configuration stops it, a warning is shown
  try {
    configuration.checkConfiguration()
  }
  catch (e: RuntimeConfigurationException) {
    println("${if (e is RuntimeConfigurationWarning) "Warning" else "Error"} in '$name': ${e.message}")
    if (e !is RuntimeConfigurationWarning) return null
  }
  for (task in (RunManager.getInstance(project) as RunManagerEx).getBeforeRunTasks(configuration)) {
    val provider = BeforeRunTaskProvider.EP_NAME.extensionList.firstOrNull { it.id == task.providerId && it.canExecuteTask(configuration, task) } ?: continue
    println("Before-run task: ${provider.name}")
    // as the host runs before-run tasks: off the dispatch thread, the run waiting for each
    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    val builds = project.getService(BuildViewManager::class.java).builds.size
    if (!ApplicationManager.getApplication().executeOnPooledThread(Callable { provider.executeTask(context, configuration, environment, task) }).get()) {
      // the build tool window shows why: the output of the builds the task made
      project.getService(BuildViewManager::class.java).builds.drop(builds).forEach { println(it.text.trimEnd()) }
      printMessages(project)
      println("Before-run task '${provider.name}' failed; '$name' is not run")
      return null
    }
  }
  var descriptor: RunContentDescriptor? = null
  environment.callback = ProgramRunner.Callback {
    descriptor = it
    it.processHandler?.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text)
    })
  }
  if (executor.id == DefaultDebugExecutor.EXECUTOR_ID) showDebugSessions(project, ArrayDeque(atStop))
  println("Running '$name' (${configuration.javaClass.name}) with ${environment.runner.javaClass.name}, executor ${executor.id}, target ${environment.executionTarget.displayName}")
  try {
    environment.runner.execute(environment)
  }
  catch (e: ExecutionException) {
    println("Cannot run '$name': ${e.message}")
    return null
  }
  val handler = descriptor?.processHandler
  if (handler == null) {
    println("The run of '$name' started no process")
    return null
  }
  handler.waitFor()
  println("Exit code of '$name': ${handler.exitCode}")
  val console = descriptor?.executionConsole
  (console as? SMTRunnerConsoleView)?.takeIf { it.properties != null }?.let { printTestTree(it.resultsViewer.testsRootNode, "") }
  (console as? MemoryProfileConsoleViewWrapper)?.let { c ->
    c.outputPanel.dataModel.errors.forEach { e ->
      println("${c.title}: ${e.kind}: ${e.message}")
      e.problemDescriptions.forEach { d -> println("  $d"); d.stack.frames.forEach { println("    $it") } }
    }
  }
  if (executor.id == CoverageExecutor.EXECUTOR_ID) printCoverage(project)
  printBalloons(project)
  printProfiles(project)
  return handler.exitCode
}

/** What the coverage view shows of the suite the run chose: per file, its lines covered of its lines. */
fun printCoverage(project: Project) {
  val manager = CoverageDataManager.getInstance(project)
  val data = manager.currentSuitesBundle?.suites?.firstNotNullOfOrNull { it.getCoverageData(manager) }
  if (data == null) return println("Coverage: no data")
  data.classes.toSortedMap().forEach { (file, classData) ->
    val lines = classData.lines.orEmpty().filterIsInstance<LineData>()
    println("Coverage of $file: ${lines.count { it.hits > 0 }} of ${lines.size} lines covered")
  }
}

/** The tabs of the Profiler tool window: each profiled process's call tree per thread, each call with its samples, the most first. */
fun printProfiles(project: Project) = ProfilerToolWindowManager.getInstance(project).processTabs.forEach { process ->
  println("Profiler tab '${process.targetProcess.fullName}':")
  when (val state = process.state) {
    is DataReady -> state.data.builder.threads.forEach { (thread, root) ->
      fun print(node: DummyCallTreeBuilder.Node<*>, indent: String): Unit =
        node.children.values.sortedByDescending { it.weight }.forEach { println("$indent${it.element} (${it.weight})"); print(it, "$indent  ") }
      println("  Thread ${thread.name} (${root.weight} samples)")
      print(root, "    ")
    }
    is ProfilerError -> println("  ${state.message}")
    null -> println("  no profile read")
  }
}

/** Prints the test tree under [node], one line per node: passed, failed, ignored, or not run. */
fun printTestTree(node: SMTestProxy, indent: String) {
  val state = when {
    node.isDefect -> "failed"
    node.isIgnored -> "ignored"
    node.isPassed -> "passed"
    else -> "not run"
  }
  println("$indent${node.name}: $state")
  node.children.forEach { printTestTree(it, "$indent  ") }
}

/** The host's debugger actions that move the program on from a stop, by their action ids. */
private val STEPPING_ACTIONS: Map<String, (XDebugSession) -> Unit> =
  mapOf("StepOver" to { it.stepOver(false) }, "StepInto" to { it.stepInto() }, "StepOut" to { it.stepOut() }, "Resume" to { it.resume() }, "Stop" to { it.stop() })

/**
 * The session's views that registered actions show, by the actions' ids: taken before the action (given the documents' modification
 * stamps at the stop), a printer of what it shows after.
 */
private val SHOWN_VIEWS: Map<String, (XDebugSession) -> () -> Unit> = mapOf("Cidr.ShowInMemoryView" to ::memoryViewPrinter)

/**
 * The memory view of the session's process, as its tab shows it once an action has gone to a value: the range the action
 * highlights anew (waited for up to 30 s) and the hex dump lines around it, or that it highlights nothing new.
 */
private fun memoryViewPrinter(session: XDebugSession): () -> Unit {
  val before = memoryView(session)?.let { highlightedRange(session, it.second) }
  return print@{
    fun shown() = memoryView(session)?.second?.let { editor -> highlightedRange(session, editor)?.takeIf { it != before }?.let { editor to it } }
    val deadline = System.currentTimeMillis() + 30_000
    while (shown() == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
    val (editor, range) = shown() ?: return@print println("Memory view: nothing new highlighted")
    val document = editor.document
    println("Memory view: ${document.getText(com.intellij.openapi.util.TextRange(range.startOffset, range.endOffset))}")
    val lines = maxOf(0, document.getLineNumber(range.startOffset) - 1)..minOf(document.lineCount - 1, document.getLineNumber(range.endOffset) + 1)
    lines.forEach { println("  " + document.getText(com.intellij.openapi.util.TextRange(document.getLineStartOffset(it), document.getLineEndOffset(it)))) }
  }
}

/** The range the memory view's go-to-address panel highlights in [editor] (its highlight, tagged as such), null while none. */
private fun highlightedRange(session: XDebugSession, editor: com.intellij.openapi.editor.Editor): com.intellij.openapi.editor.markup.RangeHighlighter? {
  val tag = com.intellij.openapi.util.Key.findKeyByName("CidrGotoAddressPanel.highlightedRange") ?: return null
  val highlights = com.intellij.codeInsight.highlighting.HighlightManager.getInstance(session.project) as com.intellij.codeInsight.highlighting.HighlightManagerImpl
  return highlights.getHighlighters(editor).firstOrNull { it.getUserData(tag) == true }
}

/** The hex dump document of the session's memory view and its editor, once an action showed it. */
private fun memoryView(session: XDebugSession): Pair<com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc<*>, com.intellij.openapi.editor.Editor>? {
  val memory = (session.debugProcess as? com.jetbrains.cidr.execution.debugger.CidrDebugProcess)?.memory ?: return null
  return EditorFactory.getInstance().allEditors.firstNotNullOfOrNull { editor ->
    val file = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(editor.document)
    (file as? com.jetbrains.cidr.execution.debugger.memory.MemoryViewFile)?.memoryDoc?.takeIf(memory::isHexdumpDoc)?.let { it to editor }
  }
}

/**
 * Taken at a stop: whether the memory view an action showed has read the memory anew after it (its refresh replaced each
 * region it showed at the stop), at once when none was shown. The user acts once it did, so that no refresh of this stop
 * comes after the next action or moves the range it highlights.
 */
private fun memoryViewRefreshed(session: XDebugSession): () -> Boolean {
  val access = memoryView(session)?.first?.docAccess ?: return { true }
  val atStop = access.read { addressSpace.filterRegions() }
  return { access.read { atStop.none { addressSpace.contains(it) } } }
}

/**
 * The debugger's views, printed: at each stop of a debug session of the project, the place, the frames of the stopped
 * thread and the variables of the top frame with their values (members one level down). Then the user's actions at the
 * stops are performed in turn, up to one that moves the program on (a host debugger action: StepOver, StepInto, StepOut,
 * Resume, Stop); a registered action (as Cidr.AddWatchpoint) on the variables view's node of the watch EXPR, each once the
 * modal dialog of the one before is closed and a memory view an action showed has read the memory anew after the stop. When
 * none is left the session resumes, as the user's Resume does (a read-only one, a core dump's, is stopped).
 */
fun showDebugSessions(project: Project, atStop: ArrayDeque<Pair<String, String?>> = ArrayDeque()) {
  project.messageBus.connect().subscribe(XDebuggerManager.TOPIC, object : XDebuggerManagerListener {
    override fun processStarted(debugProcess: XDebugProcess) {
      val session = debugProcess.session
      session.addSessionListener(object : XDebugSessionListener {
        override fun sessionPaused() {
          val refreshed = memoryViewRefreshed(session)
          val position = session.currentPosition
          println("Stopped at ${position?.let { "${it.file.name}:${it.line + 1}" } ?: "a place without source"}")
          session.suspendContext?.activeExecutionStack?.computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
            override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) = stackFrames.forEach { frame ->
              val text = StringBuilder()
              frame.customizePresentation { fragment, _ -> text.append(fragment) }
              println("  frame $text")
            }
            override fun errorOccurred(errorMessage: String) = println("  frames: $errorMessage")
          })
          session.currentStackFrame?.let { printChildren(it, "  ", 1) }
          if ((session as? XDebugSessionImpl)?.isReadOnly == true) return session.stop()
          while (true) {
            // told last at the next stop, after the listeners its actions added (a memory view): the user acts once the views heard of it
            session.removeSessionListener(this)
            session.addSessionListener(this)
            val (id, expression) = atStop.removeFirstOrNull() ?: return session.resume()
            val deadline = System.currentTimeMillis() + 30_000
            while (LaterInvocator.isInModalContext() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            while (!refreshed() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            STEPPING_ACTIONS[id]?.let { step -> println("Debugger action $id"); return step(session) }
            val printView = SHOWN_VIEWS[id]?.invoke(session)
            if (performAction(id, project, null, mapOf(XDebugSession.DATA_KEY.name to session,
                                                       XDebuggerTreeActionBase.SELECTED_NODE.name to expression?.let { watchNode(session, it) }))) {
              printView?.invoke()
            }
          }
        }
      })
    }
  })
}

/** The variables view's node of the watch [expression], evaluated in the current frame; null when it cannot be evaluated. */
private fun watchNode(session: XDebugSession, expression: String): XValueNodeImpl? {
  val value = CompletableFuture<XValue?>()
  val evaluator = session.currentStackFrame?.evaluator ?: return null
  evaluator.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
    override fun evaluated(result: XValue) {
      value.complete(result)
    }
    override fun errorOccurred(errorMessage: String) {
      println("Cannot evaluate $expression: $errorMessage")
      value.complete(null)
    }
  }, null)
  return value.get(30, TimeUnit.SECONDS)?.let { XValueNodeImpl(it, expression) }
}

/** Prints the children of [container] with their values, and their own children down to [depth] more levels. */
private fun printChildren(container: XValueContainer, indent: String, depth: Int) {
  container.computeChildren(object : XCompositeNode {
    override fun addChildren(children: XValueChildrenList, last: Boolean) {
      for (i in 0 until children.size()) {
        children.getValue(i).computePresentation(object : XValueNode {
          override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
            println("$indent${children.getName(i)} = $value${type?.let { " ($it)" } ?: ""}")
            if (hasChildren && depth > 0) printChildren(children.getValue(i), "$indent  ", depth - 1)
          }
          override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) =
            setPresentation(icon, presentation.type, presentation.javaClass.simpleName, hasChildren)
          override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) = Unit
        }, XValuePlace.TREE)
      }
    }
    override fun setErrorMessage(errorMessage: String) = println("${indent}variables: $errorMessage")
  })
}

/**
 * The daemon's highlighting passes in the file's editor: those of the project's registered pass factories, collected (under a read action) and applied in turn; the highlights they put on the document.
 */
fun runHighlightingPasses(project: Project, file: PsiFile, editor: Editor): List<com.intellij.codeInsight.daemon.impl.HighlightInfo> {
  for ((index, factory) in com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar.getInstance(project).factories.withIndex()) {
    val pass = com.intellij.openapi.application.ReadAction.compute<com.intellij.codeHighlighting.TextEditorHighlightingPass?, Throwable> { factory.createHighlightingPass(file, editor) } ?: continue
    pass.id = index + 1 // its factory's pass id
    com.intellij.openapi.application.ReadAction.run<Throwable> { pass.collectInformation(com.intellij.openapi.progress.EmptyProgressIndicator()) }
    pass.applyInformationToEditor()
  }
  return com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil.getAllHighlights(editor.document)
}
