/*
 * Connects the IDE to a macOS build service over XPC and relays its events to the right open
 * project. At construction it loads the native framework and registers an Objective-C client class
 * whose methods receive build-stopped, build-log, progress and Swift package resolution callbacks,
 * each keyed by an integer workspace id. A project counts as open once the service returns that id
 * and it is stored as project user data. Open, build, stop, reopen and close requests all rely on
 * that stored id. Open requests made before the connection exists are queued and replayed after
 * each connect attempt. On disconnect, every stored id is cleared and running builds are reported
 * as failed.
 */
package com.jetbrains.cidr.xcode

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.GuiUtils
import com.intellij.ui.mac.foundation.Foundation
import com.intellij.ui.mac.foundation.Foundation.NSData
import com.intellij.ui.mac.foundation.ID
import com.intellij.util.concurrency.FutureResult
import com.intellij.util.concurrency.Semaphore
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.CidrNativeLibraryPaths
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.ObjCHelper
import com.jetbrains.cidr.ObjCHelper.MyIDCallback
import com.jetbrains.cidr.execution.build.BuildMessage
import com.jetbrains.cidr.execution.build.MessageConsumer
import com.jetbrains.cidr.execution.build.XcodeBuildData
import com.jetbrains.cidr.execution.build.log.AppCodeBuildLogSection
import com.jetbrains.cidr.execution.build.log.XcodeBuildLogEventsListener
import com.jetbrains.cidr.xcode.auto_generated.BuildMessages
import com.jetbrains.cidr.xcode.build.XcodeBuildServiceSwiftPackageResolutionEventsProcessor
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.DerivedDataLocation
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.sun.jna.Callback
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Function
import org.jetbrains.annotations.TestOnly

/**
 * Application-level service reached through getInstance; the constructor does all native setup
 * once, so every project shares one connection and one client object.
 */
class XcodeBuildFramework {
  /**
   * Instance of the registered AppCodeBuildServiceClient class; stays null when the framework
   * fails to load, and is handed to the service through setClient: after each connect attempt.
   */
  private var serviceDelegate: ID? = null
  /**
   * The native side keeps only raw function pointers to these JNA callbacks, so they must stay
   * strongly reachable for the life of this object.
   */
  private val callbackHolder = ArrayList<Callback>()

  /**
   * Property initializers run before the init block, so this connection object and the
   * deferred-request set below both exist before establishConnection is called from init.
   */
  private val xpcServiceConnection: XPCServiceConnection = XPCServiceConnection(
    "Build.framework/Versions/A/Resources/BuildService", createDelegate(), 3)
  // Projects whose workspace open was requested before the service connection was established
  private val deferredWorkspaceOpenRequestsUntilConnectionEstablished: MutableSet<Project> = Collections.synchronizedSet(ContainerUtil.createWeakSet())

  /**
   * Fed by the swiftPackageResolveStateChanged callback and queried with waitFor before each
   * build, so builds wait for package resolution per workspace.
   */
  private val swiftPackageResolutionEventsProcessor = XcodeBuildServiceSwiftPackageResolutionEventsProcessor()

  /**
   * Only an explicit TRUE enables the service in unit-test mode; null or false leave it disabled.
   */
  var enabledInTests: Boolean? = null
    @TestOnly
    set

  /**
   * Null until the connection is established; doOpenWorkspace queues requests while it is null,
   * and canBuildWithBuildService refuses to build.
   */
  val service: ID?
    get() = xpcServiceConnection.service

  /**
   * Outside unit-test mode this is always true. In tests with enabledInTests still null, it
   * evaluates to false, so doOpenWorkspace does nothing.
   */
  private val enabled: Boolean
    get() {
      val application = ApplicationManager.getApplication()
      return !application.isUnitTestMode || java.lang.Boolean.TRUE == enabledInTests
    }

  /**
   * Read on every access, so changing the registry value later affects canBuildWithBuildService
   * but not the framework loading decision already made in init.
   */
  private val forceXcodebuild: Boolean
    get() = Registry.`is`("appcode.always.use.xcodebuild")

  /**
   * The workspace id assigned by the service; its presence is what isWorkspaceOpened checks. It is
   * cleared on close and on disconnect.
   */
  private val BUILD_SERVICE_WORKSPACE_ID_KEY = Key.create<Int>("com.jetbrains.cidr.xcode.BUILD_SERVICE_PROJECT_ID_KEY")

  internal val LOG = Logger.getInstance(XcodeBuildFramework::class.java)

  /**
   * On non-Mac test runs the service is disabled outright. Otherwise, unless xcodebuild is forced,
   * native setup is attempted. The project-close listener at the end is registered in every case.
   */
  init {
    val application = ApplicationManager.getApplication()
    if (application.isUnitTestMode && !SystemInfo.isMac) {
      enabledInTests = false
    } else if (!forceXcodebuild) {
      var frameworkLoaded = false
      try {
        @Suppress("SSBasedInspection")
        NativeLibrary.getInstance(OCPathManager.getBinFile("Build.framework/Versions/A/Build").absolutePath)
        frameworkLoaded = true
      }
      catch (e: UnsatisfiedLinkError) {
        LOG.warn(e.message)
      }

      if (frameworkLoaded) {
        // Methods and the protocol must be added to this class pair before registerObjcClassPair
        // below; after registration the class is in use.
        val objcClassPair = Foundation.allocateObjcClassPair(Foundation.getObjcClass("NSObject"), "AppCodeBuildServiceClient")

        // The type encoding "v@:iB" means void return, self, selector, int and BOOL, matching the
        // invoke parameters. An id that belongs to no open project is ignored.
        withRetainedCallback(object : Callback {
          @Suppress("UNUSED_PARAMETER")
          operator fun invoke(self: ID, selector: Pointer, workspaceId: Int, failed: Boolean) {
            val project = ProjectManager.getInstance().openProjects.firstOrNull { it.getUserData(BUILD_SERVICE_WORKSPACE_ID_KEY) == workspaceId }
            if (project != null) {
              XcodeBuildService.getInstance(project).buildStopped(failed)
            }
          }
        }) { callback ->
          Foundation.addMethod(objcClassPair, Foundation.createSelector("buildOperationDidStopForWorkspaceId:failed:"),
                               callback, "v@:iB")
        }

        // The payload is an NSData holding a serialized BuildMessages.Messages. It is parsed on
        // the calling thread, and each entry is then dispatched by kind on the application thread.
        // Entries that are none of the three kinds are skipped.
        withRetainedCallback(object : Callback {
          @Suppress("UNUSED_PARAMETER")
          operator fun invoke(self: ID, selector: Pointer, messagesID: ID, workspaceId: Int) {
            val messages = BuildMessages.Messages.parseFrom(NSData(messagesID).bytes())
            ApplicationManager.getApplication().invokeLater(Runnable {
              for (message in messages.getMessagesList()) {
                if (message.hasMessageAppend()) {
                  onMessageAppend(message.getMessageAppend(), workspaceId)
                }
                else if (message.hasSectionAppend()) {
                  onSectionAppend(message.getSectionAppend(), workspaceId)
                }
                else if (message.hasSectionClose()) {
                  onSectionClose(message.getSectionClose(), workspaceId)
                }
              }
            })
          }
        }) { callback ->
          Foundation.addMethod(objcClassPair, Foundation.createSelector("onBuildMessages:forWorkspaceId:"), callback, "v@:@i")
        }

        // The encoding "v@:d@i" means a double percentage, an object title and an int id. When no
        // listener is found, findBuildLogEventsListener logs a warning and the update is dropped.
        withRetainedCallback(object : Callback {
          @Suppress("UNUSED_PARAMETER")
          operator fun invoke(self: ID, selector: Pointer, percentComplete: Double, buildOperationTitleId: ID, workspaceId: Int) {
            val buildOperationTitle = Foundation.toStringViaUTF8(buildOperationTitleId)
            findBuildLogEventsListener(workspaceId)?.onProgressUpdate(percentComplete, buildOperationTitle)
          }
        }) { callback ->
          Foundation.addMethod(objcClassPair, Foundation.createSelector("onBuildProgressUpdate:title:forWorkspaceId:"), callback, "v@:d@i")
        }

        // The encoding "v@:ci" passes the started flag as a char. The flag is only forwarded to
        // the processor, which tracks it per workspace id.
        withRetainedCallback(object : Callback {
          @Suppress("UNUSED_PARAMETER")
          operator fun invoke(self: ID, selector: Pointer, started: Boolean, workspaceId: Int) {
            this@XcodeBuildFramework.swiftPackageResolutionEventsProcessor.process(started, workspaceId)
          }
        }) { callback ->
          Foundation.addMethod(objcClassPair, Foundation.createSelector("swiftPackageResolveStateChanged:workspaceId:"), callback, "v@:ci")
        }

        // getRemoteObjectInterface declares the same JBBuildClientProtocol for the setClient:
        // argument, so the two must stay in step.
        Foundation.addProtocol(objcClassPair, Foundation.getProtocol("JBBuildClientProtocol"))
        Foundation.registerObjcClassPair(objcClassPair)
        // Exactly one client instance is created and is reused on every reconnect.
        serviceDelegate = Foundation.invoke("AppCodeBuildServiceClient", "new")

        // Sets the helper library path that ObjCHelper.performWithCallback relies on. This happens
        // before the connection is made, and so before any open or flush request can run.
        CidrNativeLibraryPaths.libObjCHelper.setPath(OCPathManager.getBinFile("libObjCHelper.dylib").absolutePath)

        establishConnection()
      }
    }

    // Drops closed projects from the deferred queue so that a later connection does not open a
    // workspace for a project that has already been closed.
    ApplicationManager.getApplication().messageBus.connect().subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
      override fun projectClosed(project: Project) {
        deferredWorkspaceOpenRequestsUntilConnectionEstablished.remove(project)
      }
    })
  }

  /**
   * A message is delivered only when it has a parent. A parent message takes precedence over a
   * parent section. Messages without a parent, or with an empty identifier, are dropped.
   */
  fun onMessageAppend(messageAppend: BuildMessages.MessageAppend, workspaceId: Int) {
    XCLog.LOG.assertTrue(messageAppend.hasBuildMessage())
    val message = createBuildMessageFromMessage(messageAppend.buildMessage)
    if (message != null) {
      val parentBuildMessage = if (messageAppend.hasParentMessage()) createBuildMessageFromMessage(messageAppend.parentMessage) else null
      val parentSectionBuildMessage = if (messageAppend.hasParentSection()) createBuildMessageFromSection(messageAppend.parentSection) else null
      val selectedParentBuildMessage = parentBuildMessage ?: parentSectionBuildMessage

      if (selectedParentBuildMessage == null) {
        XCLog.LOG.warn("Build log message $message doesn't have parent. Skipping.")
      }
      else {
        invokeLaterIfNeeded {
          findBuildLogEventsListener(workspaceId)?.onMessageAppend(message, selectedParentBuildMessage)
        }
      }
    }
  }

  /**
   * Unlike messages, sections may lack a parent; null is passed on to the listener. Sections
   * rejected by AppCodeBuildLogSection.create are dropped.
   */
  fun onSectionAppend(sectionAppend: BuildMessages.SectionAppend, workspaceId: Int) {
    XCLog.LOG.assertTrue(sectionAppend.hasSection())
    val section = AppCodeBuildLogSection.create(sectionAppend.section)
    if (section != null) {
      val sectionMessage = createMessageFromSection(section)
      val parentSectionBuildMessage = if (sectionAppend.hasParentSection()) createBuildMessageFromSection(sectionAppend.parentSection) else null
      invokeLaterIfNeeded {
        findBuildLogEventsListener(workspaceId)?.onSectionAppend(section, sectionMessage, parentSectionBuildMessage)
      }
    }
  }

  /**
   * Only sections that convert to a BuildMessage are reported as closed.
   */
  fun onSectionClose(sectionClose: BuildMessages.SectionClose, workspaceId: Int) {
    XCLog.LOG.assertTrue(sectionClose.hasSection())
    val message = createBuildMessageFromSection(sectionClose.section)
    if (message != null) {
      invokeLaterIfNeeded {
        findBuildLogEventsListener(workspaceId)?.onSectionClose(message)
      }
    }
  }

  /**
   * Callers are already on the application thread through the invokeLater in the messages
   * callback, so this usually runs the block immediately; from other threads it posts it instead.
   */
  private fun invokeLaterIfNeeded(block: () -> Unit) {
    GuiUtils.invokeLaterIfNeeded(Runnable { block() }, ModalityState.defaultModalityState())
  }

  fun getWorkspaceId(project: Project): Int? {
    return project.getUserData(BUILD_SERVICE_WORKSPACE_ID_KEY)
  }

  /**
   * Matches the id against open projects, then takes the listener from that project's current
   * process handler. When either lookup fails, a warning is logged and null is returned, so the
   * event is silently dropped.
   */
  private fun findBuildLogEventsListener(workspaceId: Int): XcodeBuildLogEventsListener? {
    val buildService = ProjectManager.getInstance().openProjects.find { project -> getWorkspaceId(project) == workspaceId }
      ?.let { project -> XcodeBuildService.getInstance(project) }
    val buildProcessHandler = buildService?.processHandler
    if (buildProcessHandler == null) {
      LOG.warn("No build log listener found for workspaceId $workspaceId")
    }
    return buildProcessHandler?.buildLogEventsListener
  }

  private fun withRetainedCallback(callback: Callback, callbackConsumer: (Callback) -> Unit) {
    // save reference to callback, so it will not be collected after leaving method
    callbackHolder.add(callback)
    callbackConsumer(callback)
  }

  /**
   * Callbacks from the XPC connection; they read service, serviceDelegate and the deferred set of
   * the enclosing object.
   */
  private fun createDelegate(): XPCServiceConnectionDelegate = object : XPCServiceConnectionDelegate {
    override fun afterConnectAttempt() {
      // Registering the client after every connect attempt means callbacks keep arriving after a
      // reconnect.
      Foundation.invoke(service, "setClient:", serviceDelegate)

      val derivedDataLocation: DerivedDataLocation = XcodeEx.getDerivedDataLocation()

      // For workspace-relative derived data nil is sent. Every other location type sends the
      // absolute path, resolved with a null argument.
      val derivedDataPath: ID = when (derivedDataLocation.type) {
        DerivedDataLocation.Type.RELATIVE_TO_WORKSPACE -> ID.NIL
        else -> Foundation.nsString(derivedDataLocation.getDerivedDataPath(null).absolutePath)
      }

      // Index is disabled; unit tests use a small non-zero FSEvents latency
      val application = ApplicationManager.getApplication()
      val fsEventsLatency = if (application.isUnitTestMode) .1 else 0.0
      Foundation.invoke(service, "initializeWithXcodeFrameworksPath:derivedDataLocation:disableIndex:fsEventsLatency:",
                        Foundation.nsString(Xcode.getApplicationContentsSubFilePath("Frameworks")),
                        derivedDataPath,
                        true,
                        fsEventsLatency
      )

      // Copying and clearing happen under the set's lock, so a request added at the same moment
      // lands either in this batch or stays queued for the next one; it is never lost or replayed
      // twice.
      val projectsToOpen = synchronized(deferredWorkspaceOpenRequestsUntilConnectionEstablished) {
        val result = HashSet(deferredWorkspaceOpenRequestsUntilConnectionEstablished)
        deferredWorkspaceOpenRequestsUntilConnectionEstablished.clear()
        result
      }

      LOG.debug("Opening BuildService workspaces after service connection established: $projectsToOpen")
      // Projects that already have an id are skipped. The others are opened on pooled threads
      // through openWorkspace.
      projectsToOpen.filterNot(this@XcodeBuildFramework::isWorkspaceOpened).forEach(this@XcodeBuildFramework::openWorkspace)
    }

    // Marks argument 0 of setClient: as an object conforming to the client protocol, so XPC passes
    // the delegate as a proxy that the service can call back.
    override fun getRemoteObjectInterface(): ID {
      val anInterface = Foundation.invoke("NSXPCInterface", "interfaceWithProtocol:", Foundation.getProtocol("JBBuildServiceProtocol"))

      val clientInterfaceId = Foundation.invoke("NSXPCInterface", "interfaceWithProtocol:", Foundation.getProtocol("JBBuildClientProtocol"))
      Foundation.invoke(anInterface,
                        "setInterface:forSelector:argumentIndex:ofReply:",
                        clientInterfaceId,
                        Foundation.createSelector("setClient:"),
                        0,
                        false)
      return anInterface
    }

    // clearSwiftPackageResolveWaitState looks up the workspace id, so it must run before the id is
    // removed. Once the id is cleared, openOrReopenWorkspace performs a fresh open.
    override fun onDisconnect() {
      ProjectManager.getInstance().openProjects.filter(this@XcodeBuildFramework::isWorkspaceOpened).forEach { project ->
        clearSwiftPackageResolveWaitState(project)
        XcodeBuildService.getInstance(project).buildStopped(true)
        @Suppress("UsePropertyAccessSyntax")
        project.putUserData(BUILD_SERVICE_WORKSPACE_ID_KEY, null)
      }
    }
  }

  /**
   * Search list order: the macOS platform's developer frameworks come first when the platform is
   * known, followed by the Xcode Frameworks folder.
   */
  private fun establishConnection() {
    val list = ArrayList<String>()
    val osxPlatform = AppleSdkManager.getInstance().findPlatformByType(ApplePlatform.Type.MACOS)
    if (osxPlatform != null) {
      list.add(osxPlatform.getRootSubFilePath("Developer/Library/Frameworks"))
    }
    list.add(Xcode.getApplicationContentsSubFilePath("Frameworks"))
    xpcServiceConnection.establishConnection(list)
  }

  fun isWorkspaceOpened(project: Project): Boolean = getWorkspaceId(project) != null

  /**
   * Reopening needs an existing id; without one, a full open is requested instead.
   */
  fun openOrReopenWorkspace(project: Project) {
    if (!isWorkspaceOpened(project)) {
      openWorkspace(project)
    }
    else {
      reopenWorkspace(project)
    }
  }

  /**
   * doOpenWorkspace can block for up to a minute waiting for the reply, so it runs off the calling
   * thread.
   */
  fun openWorkspace(project: Project) {
    ApplicationManager.getApplication().executeOnPooledThread { doOpenWorkspace(project) }
  }

  @TestOnly
  fun openWorkspaceSynchronously(project: Project) {
    doOpenWorkspace(project)
  }

  private fun doOpenWorkspace(project: Project) {
    // The request is replayed in afterConnectAttempt once the connection exists.
    if (service == null) {
      deferredWorkspaceOpenRequestsUntilConnectionEstablished.add(project)
      LOG.debug("Deferred BuildService workspace open request at $project, until service connection established")
      return
    }

    // Does nothing when the service is disabled or the project already has an id.
    if (enabled && !isWorkspaceOpened(project)) {
      val metaData = XcodeMetaData.getInstance(project)

      val workspaceFile1 = metaData.workspaceFile

      // Prefers the .xcworkspace of the workspace file and falls back to the project or workspace
      // file; when neither exists, nothing is opened.
      val xcWorkspaceFile = workspaceFile1?.xcWorkspaceFile ?: metaData.projectOrWorkspaceFile ?: return

      // Example: Foo.xcodeproj/project.xcworkspace is sent as Foo.xcodeproj, while a standalone
      // Bar.xcworkspace is sent unchanged.
      val workspaceFile = if (xcWorkspaceFile.name == "project.xcworkspace" && xcWorkspaceFile.parent.extension == "xcodeproj")
        xcWorkspaceFile.parent
      else
        xcWorkspaceFile

      LOG.debug("BuildService request workspace open for $project")
      // Completed by the reply callback on another thread while this thread blocks on get.
      val workspaceId = FutureResult<Int>()
      val workspaceOpenedCallback = object : MyIDCallback {
        override fun invoke(arg: ID) {
          val value = Foundation.invoke(arg, "intValue").toInt()
          workspaceId.set(value)
        }
      }

      // The lambda receives the native pointer registered for the callback and passes it as the
      // reply argument of openWorkspace:reply:.
      ObjCHelper.performWithCallback(ObjCHelper.getNextCallbackID(), workspaceOpenedCallback!!
        , Function<Pointer, ID> { callbackID ->
          Foundation.invoke(service, "openWorkspace:reply:", Foundation.nsString(workspaceFile.path), callbackID)
        })

      try {
        val workspaceIdReal = workspaceId.get(1, TimeUnit.MINUTES)
        // A reply of -1 means the open failed. No id is stored, so the project stays unopened and
        // a later request can retry.
        if (workspaceIdReal != -1) {
          project.putUserData(BUILD_SERVICE_WORKSPACE_ID_KEY, workspaceIdReal)
          LOG.debug("BuildService workspace opened for $project successfully")
        } else {
          LOG.warn("BuildService could not open the workspace")
        }
      }
      catch (ignore: TimeoutException) {
        LOG.warn("BuildService timeout on workspace opening")
      }
    }
  }

  /**
   * The wait state is cleared first, while the id still exists. found is false when the project
   * had no workspace id.
   */
  fun closeWorkspace(project: Project) {
    clearSwiftPackageResolveWaitState(project)
    val found = withWorkspaceId(project, "closeWorkspace") { workspaceId ->
      LOG.debug("BuildService request workspace close for $project")
      Foundation.invoke(service, "closeWorkspace:", workspaceId)
      project.putUserData(BUILD_SERVICE_WORKSPACE_ID_KEY, null)
    }

    // Unit tests flush file events only after a close that was actually sent.
    if (ApplicationManager.getApplication().isUnitTestMode && found) {
      flushFSEvents()
    }
  }

  /**
   * Blocks for up to 10 seconds until the reply callback calls up(); on timeout the assertion logs
   * an error and execution continues.
   */
  @TestOnly
  fun flushFSEvents() {
    val finished = Semaphore(1)
    val workspaceOpenedCallback = object : MyIDCallback {
      override fun invoke(arg: ID) {
        finished.up()
      }
    }

    ObjCHelper.performWithCallback(
      ObjCHelper.getNextCallbackID(), workspaceOpenedCallback!!,
      Function<Pointer, ID> { callbackID -> Foundation.invoke(service, "flushFSEventsWithReply:", callbackID) })

    LOG.assertTrue(finished.waitFor(10000))
  }

  /**
   * Does nothing, apart from a debug log, when the project has no workspace id.
   */
  fun waitForSwiftRemoteDependencies(project: Project, progressIndicator: ProgressIndicator? = null) {
    withWorkspaceId(project, "waitForSwiftRemoteDependencies") { workspaceId ->
      waitForSwiftRemoteDependencies(workspaceId, progressIndicator)
    }
  }

  private fun waitForSwiftRemoteDependencies(workspaceId: Int, progressIndicator: ProgressIndicator? = null) {
    swiftPackageResolutionEventsProcessor.waitFor(workspaceId, progressIndicator)
  }

  /**
   * Also drops any queued open request, so the project is not opened later by afterConnectAttempt.
   */
  internal fun clearSwiftPackageResolveWaitState(project: Project) {
    deferredWorkspaceOpenRequestsUntilConnectionEstablished.remove(project)
    withWorkspaceId(project, "clearSwiftPackageResolveWaitState") { workspaceId ->
      swiftPackageResolutionEventsProcessor.removeWaitToken(workspaceId)
    }
  }

  /**
   * The info message is logged only when the service is otherwise usable and only the registry
   * flag blocks it.
   */
  fun canBuildWithBuildService(): Boolean {
    if (!enabled || service == null) {
      return false
    }
    if (forceXcodebuild) {
      LOG.info("xcodebuild is force-enabled, doing nothing")
      return false
    }
    return true
  }

  /**
   * Returns immediately; the build call itself first waits for Swift package resolution, so it
   * runs on a pooled thread.
   */
  fun buildWorkspace(workspaceId: Int, data: XcodeBuildData, standardOutputFilePath: String, standardErrorFilePath: String) {
    ApplicationManager.getApplication().executeOnPooledThread {
      doBuildWorkspace(workspaceId, data, standardOutputFilePath, standardErrorFilePath)
    }
  }

  private fun doBuildWorkspace(workspaceId: Int, data: XcodeBuildData, standardOutputFilePath: String, standardErrorFilePath: String) {
    // Blocks until the processor reports that package resolution for this workspace has finished.
    waitForSwiftRemoteDependencies(workspaceId)

    // Keys and values are taken from the same map, so entry i of one array pairs with entry i of
    // the other.
    val propertiesDict = Foundation.createDict(data.buildProperties.keys.toTypedArray(), data.buildProperties.values.toTypedArray())
    val buildAction = data.buildAction
    val toolchainId = Xcode.getToolchainBundleId()
    // The pool covers the NSStrings created for the call arguments and is drained in finally, even
    // if the invoke throws.
    val pool = Foundation.NSAutoreleasePool()
    val useLegacyBuildSystem = data.xcodeMetaData.shouldUseLegacyBuildSystem()
    try {
      Foundation.invoke(service,
                        "buildWorkspace:clean:schemeCommandType:schemeName:configuration:overridingProperties:destinationPlatform:sdkVariant:destinationId:orDestinationArch:standardOutput:standardError:toolchainIdentifier:useLegacyBuildSystem:",
                        workspaceId,
                        buildAction.isClean,
                        buildAction.jbSchemeCommandTypeIntValue(),
                        Foundation.nsString(data.scheme),
                        Foundation.nsString(data.configuration),
                        propertiesDict,
                        Foundation.nsString(data.destinationPlatformId),
                        Foundation.nsString(data.sdkVariant),
                        Foundation.nsString(data.destinationId),
                        Foundation.nsString(data.destinationArch),
                        Foundation.nsString(standardOutputFilePath),
                        Foundation.nsString(standardErrorFilePath),
                        toolchainId?.let { Foundation.nsString(it) } ?: ID.NIL,
                        useLegacyBuildSystem)
    }
    finally {
      pool.drain()
    }
  }

  fun stopBuild(workspaceId: Int) {
    Foundation.invoke(service, "stopBuild:", workspaceId)
  }

  /**
   * Runs on a pooled thread. When the project has no id, it only logs a debug message and sends
   * nothing.
   */
  private fun reopenWorkspace(project: Project) {
    ApplicationManager.getApplication().executeOnPooledThread {
      withWorkspaceId(project, "reopenWorkspace") { workspaceId ->
        clearSwiftPackageResolveWaitState(project)
        LOG.debug("BuildService request workspace reopen for $project")
        Foundation.invoke(service, "reopenWorkspace:", workspaceId)
      }
    }
  }

  /**
   * Runs the action on the caller's thread only when an id is stored. The return value lets
   * callers such as closeWorkspace tell whether anything was sent.
   */
  internal fun withWorkspaceId(project: Project, operationDebugName: String, action: (workspaceId: Int) -> Unit): Boolean {
    val workspaceId = project.getUserData(BUILD_SERVICE_WORKSPACE_ID_KEY)
    if (workspaceId != null) {
      action.invoke(workspaceId)
    }
    else {
      LOG.debug("Fail to perform $operationDebugName, no workspace id associated with project.")
    }
    return workspaceId != null
  }

  /**
   * The category comes from the section's raw type. The Xcode domain type is matched only when the
   * section has a domain type identifier.
   */
  private fun createMessageFromSection(section: AppCodeBuildLogSection): BuildMessage {
    val category = messageCategoryForXcodeSectionType(section.rawType)
    val xcodeDomainType = section.xcodeDomainTypeIdentifier?.let { xcodeDomainType -> BuildMessage.Type.findMatchingType(xcodeDomainType) }
    return BuildMessage(
      category,  // type
      null, // url
      null, // localizedUrl
      section.title,  // message
      null,  // exportText
      null,  // nativeToolLine
      null,  // locationInProblematicFile
      null,  // range
      null,  // compileFrameworkData
      section.identifier, // key
      xcodeDomainType,  // xcodeDomainType
      true)
  }

  private fun createBuildMessageFromSection(appcodeBuildLogSection: BuildMessages.BuildLogSection): BuildMessage? {
    return AppCodeBuildLogSection.create(appcodeBuildLogSection)?.let { section -> createMessageFromSection(section) }
  }

  /**
   * An empty identifier is logged as an error and yields null, which makes onMessageAppend drop
   * the message.
   */
  private fun createBuildMessageFromMessage(message: BuildMessages.BuildLogMessage): BuildMessage? {
    val text = message.title

    val buildMessageId = message.identifier
    if (buildMessageId.isNullOrEmpty()) {
      XCLog.LOG.error("Build log message is corrupted")
      return null
    }

    val severity = message.severity
    val type = messageCategoryForSeverity(severity)

    val documentPathRaw = message.documentPath
    // The path is kept only if the file exists locally; otherwise the message carries no location.
    val documentPath = if (FileUtil.exists(documentPathRaw)) documentPathRaw else null

    val startLine = message.startingLineNumber.toInt()
    val startColumn = message.startingColumnNumber.toInt()
    val endLine = message.endingLineNumber.toInt()
    val endColumn = message.endingColumnNumber.toInt()
    val start = createPosition(startLine, startColumn)
    val end = createPosition(endLine, endColumn)
    // The range is null only when both positions are invalid. Example: start (10,4) with end
    // (-1,-1) gives Range(start, null).
    val range = if (start == null && end == null)
      null
    else
      MessageConsumer.Range(start, end)
    return BuildMessage(type,  // type
                        documentPath,  // url
                        null, // localizedUrl
                        text,  // message
                        null,  // exportText
                        null,  // nativeToolLine
                        start,  // locationInProblematicFile
                        range,  // range
                        null,  // compileFrameworkData
                        buildMessageId, // key
                        null,  // xcodeDomainType
                        false)
  }

  /**
   * A negative line or column, as sent for missing positions, yields null.
   */
  private fun createPosition(line: Int, column: Int): MessageConsumer.Position? {
    return if (line < 0 || column < 0) null else MessageConsumer.Position(line, column)
  }

  /**
   * Unknown section types fall back to the same category as type 0 and log a warning.
   */
  private fun messageCategoryForXcodeSectionType(rawXcodeSectionType: Long): Int {
    return when (rawXcodeSectionType) {
      0L -> 1
      1L -> 3
      2L -> 6
      else -> 1.also { XCLog.LOG.warn("Observe unknown Xcode build log section type value $rawXcodeSectionType") }
    }
  }

  /**
   * Unknown severities fall back to the same category as severity 0 and log a warning.
   */
  private fun messageCategoryForSeverity(rawXcodeMessageSeverity: Long): Int {
    return when (rawXcodeMessageSeverity) {
      0L -> 1
      1L -> 5
      2L -> 4
      else -> 1.also { XCLog.LOG.warn("Observe unknown Xcode build log message severity value $rawXcodeMessageSeverity") }
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): XcodeBuildFramework {
      // Returns the single application-level instance, so the native setup in init runs once.
      return ApplicationManager.getApplication().getService(XcodeBuildFramework::class.java)
    }
  }
}
