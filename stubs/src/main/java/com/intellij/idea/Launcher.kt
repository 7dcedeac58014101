// The host's part of the start, and no more: reads the plugin descriptor, registers what it names,
// calls the application listeners, opens a directory as a project and performs an action, or runs a named command.
// Usage: Launcher [PROJECT_DIR] [--action ID [FILE]]
//        Launcher COMMAND [ARGS...]   (COMMAND: the name of a registered appStarter)
@file:JvmName("Launcher")

package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.autolink.UnlinkedProjectStartupActivity
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenProcessor
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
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
  val actionAt = args.indexOf("--action")
  val projectDir = args.firstOrNull { !it.startsWith("--") && (actionAt < 0 || args.indexOf(it) < actionAt) }
  val actionId = if (actionAt >= 0) args.getOrNull(actionAt + 1) else null
  val actionFile = if (actionAt >= 0) args.getOrNull(actionAt + 2) else null
  if (actionAt >= 0 && actionId == null) {
    System.err.println("usage: Launcher [PROJECT_DIR] [--action ID [FILE]]")
    exitProcess(2)
  }

  startApplication(args.toList())
  val project = projectDir?.let { openProject(Path.of(it)) }
  if (actionId != null) {
    val performed = performAction(actionId, project, actionFile)
    if (!performed) exitProcess(1)
    BackgroundTaskQueue.waitForQueuedTasks()
  }
  ApplicationManager.getApplication().dispose()
  exitProcess(0)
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
  descriptor.applicationServices.forEach { application.registerService(it.serviceInterface, it.serviceImplementation) }
  ApplicationManager.setApplication(application)
  descriptor.applicationServices.filter { it.preload }.forEach { application.getService(Class.forName(it.serviceInterface)) }
  val fileTypes = PluginDescriptorLoader.registerFileTypes(descriptor)
  println("Loaded plugin '${descriptor.id}': ${descriptor.applicationServices.size} application services, " +
          "${descriptor.projectServices.size} project services, ${descriptor.extensionPoints.size} extension points, " +
          "${descriptor.extensions.size} extensions ($fileTypes file types), ${descriptor.actions.size} actions, " +
          "${descriptor.applicationListeners.size + descriptor.projectListeners.size} listeners")
  descriptor.applicationListeners.forEach { println("Application listener: ${it.className} on ${it.topic}") }
  val lifecycle = application.messageBus.syncPublisher(AppLifecycleListener.TOPIC)
  lifecycle.appFrameCreated(args)
  lifecycle.appStarted()
  return application
}

/**
 * Opens the directory through the first open processor that accepts it, then runs the startup activities and links the
 * external projects found in it.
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
  runStartupActivities(project)
  runBlocking { UnlinkedProjectStartupActivity().execute(project) }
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

/** Updates and, when it is enabled, performs a registered action; false when it is not there or not enabled. */
fun performAction(id: String, project: Project?, filePath: String?): Boolean {
  val action = ActionManager.getInstance().getAction(id)
  if (action == null) {
    println("No action registered with id $id")
    return false
  }
  val file: VirtualFile? = filePath?.let { LocalFileSystem.getInstance().findFileByPath(Path.of(it).toAbsolutePath().toString()) }
  val context = DataContext { key ->
    when (key) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> file
      CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> file?.let { arrayOf(it) }
      else -> null
    }
  }
  val event = AnActionEvent.createFromAnAction(action, null, "Launcher", context)
  action.update(event)
  if (!event.presentation.isEnabledAndVisible) {
    println("Action $id (${action.javaClass.name}) is not enabled here")
    return false
  }
  println("Performing action $id (${action.javaClass.name})")
  action.actionPerformed(event)
  return true
}
