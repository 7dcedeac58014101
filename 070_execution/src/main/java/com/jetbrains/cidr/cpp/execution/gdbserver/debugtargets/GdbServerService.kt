/*
 * Launches, tracks, stops and restarts debug server processes for a project, keyed by each debug
 * target's unique ID. start builds the UI on the EDT and creates the process on the IO dispatcher.
 * Back on the EDT it attaches the console, records a ProcessData in runningProcesses and waits out
 * a warm-up window before connecting an optional terminal over TCP. Status is worked out on demand
 * from the process handler and the warm-up deadline. Services-view refreshes go through a
 * synchronous publisher, and a debug-target change that requires a restart disposes entries whose
 * IDs match no run configuration.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.ExecutionException
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.services.ServiceEventListener
import com.intellij.execution.services.ServiceViewManager
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.ide.ActivityTracker
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LoadingDecorator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.Ref
import com.intellij.platform.util.progress.reportProgressScope
import com.intellij.platform.util.progress.sizedStep
import com.intellij.terminal.JBTerminalWidget
import com.intellij.ui.components.JBPanel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.io.BaseOutputReader
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

@Service(Service.Level.PROJECT)
class GdbServerService(internal val project: Project, val coroutineScope: CoroutineScope) : Disposable {
  /**
   * Synchronous publisher on the services topic, used both for per-target SERVICE_CHANGED events
   * and for the full reset sent after stale servers are removed.
   */
  private val serviceNotifier: ServiceEventListener

  /**
   * Keyed by the target's uniqueID. Entries are put on the EDT in start and removed in
   * stopRunningServices, while the query methods read it from whatever thread calls them.
   */
  internal val runningProcesses: MutableMap<Any, ProcessData> = ConcurrentHashMap<Any, ProcessData>()

  init {
    val messageBus = project.getMessageBus()
    serviceNotifier = messageBus.syncPublisher(ServiceEventListener.TOPIC)
    // Connecting with this service as parent ends the subscription when the service is disposed.
    project.getMessageBus().connect(this).subscribe(DebugTargetService.changesTopic, object : DebugTargetService.DebugTargetsChangeTopic {
      override fun debugServersChanged(restartRequired: Boolean) {
        if (restartRequired) {
          // Change events that don't require a restart leave running servers alone.
          stopRunningServices()
        }
      }
    })
  }

  enum class GdbServerStatus {
    STOPPED,
    STARTING,
    RUNNING,
    FAILED
  }

  /**
   * Holds the handler, the warm-up deadline as an absolute System.currentTimeMillis value, and the
   * component shown in the services view. start registers it under the service and registers the
   * target's UI disposable under it, so disposing it also tears down that UI.
   */
  internal class ProcessData(
    val processHandler: GdbServerProcessHandler,
    var warmUpTimeout: Long,
    val component: JComponent
  ) : Disposable {
    /**
     * Example: a terminated process with exit code 0 is STOPPED, and one with any other or null
     * code is FAILED. A live process started with a 3000 ms warm-up is STARTING 1000 ms in and
     * RUNNING from 3000 ms on.
     */
    val status: GdbServerStatus
      get() {
        if (processHandler.isProcessTerminated) {
          val exitCode = processHandler.exitCode
          if (exitCode != null && exitCode == 0) {
            return GdbServerStatus.STOPPED
          }
        }
        return if (processHandler.isProcessTerminated) {
          GdbServerStatus.FAILED
        }
        else if (System.currentTimeMillis() < warmUpTimeout) {
          GdbServerStatus.STARTING
        }
        else {
          GdbServerStatus.RUNNING
        }
      }

    /**
     * Killing only a live process makes disposal harmless after a normal exit.
     */
    override fun dispose() {
      if (!processHandler.isProcessTerminated) {
        processHandler.killProcess()
      }
    }
  }

  /**
   * Inner, so the error notification can reach the service's project. The process is created
   * during construction, so a failing command line throws ExecutionException here, and start
   * catches it.
   */
  inner class GdbServerProcessHandler(
    gdbServerCommandLine: GeneralCommandLine,
    private val consoleView: ConsoleView,
    private val terminalWidget: JBTerminalWidget?,
    private val debugTargetParameters: DebugTargetParameters
  ) :
    KillableProcessHandler(gdbServerCommandLine.createProcess(), gdbServerCommandLine.commandLineString, gdbServerCommandLine.charset) {
    override fun isSilentlyDestroyOnClose(): Boolean = true

    override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.BLOCKING

    /**
     * A first call asks the process to end through destroyProcess, and a call made while it is
     * already terminating escalates to killProcess.
     */
    fun stopProcess() {
      if (this.isProcessTerminating)
        killProcess()
      else
        destroyProcess()
    }

    /**
     * The finally block makes sure the exit message reaches the console, and the terminal if there
     * is one, even if the base handling throws.
     */
    override fun onOSProcessTerminated(exitCode: Int) {
      try {
        ActivityTracker.getInstance().inc()
        super.onOSProcessTerminated(exitCode)
      }
      finally {
        val message: String = debugTargetParameters.getProcessTerminatedMessage(exitCode)
        val ttyHint = debugTargetParameters.getProcessTerminatedHint(exitCode)
        // Only a nonzero exit raises a balloon; exit code 0 just prints the message as system
        // output.
        if (exitCode != 0) {
          showErrorNotification(message)
        }

        val systemOutput = if (exitCode == 0) ConsoleViewContentType.SYSTEM_OUTPUT else ConsoleViewContentType.ERROR_OUTPUT
        consoleView.print("\n$message\n", systemOutput)
        if (ttyHint != null) {
          consoleView.print("$ttyHint\n", systemOutput)
        }
        // The terminal widget is optional; when present, the message and hint are written there
        // too, each on its own line.
        val terminal = terminalWidget?.terminal
        if (terminal != null) {
          terminal.nextLine()
          terminal.writeUnwrappedString(message)
          if (ttyHint != null) {
            terminal.nextLine()
            terminal.writeUnwrappedString(ttyHint)
          }
          terminal.nextLine()
        }
      }
    }

    private fun showErrorNotification(message: @NlsContexts.NotificationContent String) {
      val notificationGroup = NotificationGroupManager.getInstance().getNotificationGroup("Debug Server messages")
      val notification = notificationGroup.createNotification(message, NotificationType.ERROR)
      // The action expires after one click and selects this target in the services view.
      notification.addAction(NotificationAction.createSimpleExpiring(CLionExecutionBundle.message("debug.server.terminated.message.link")) {
        ServiceViewManager.getInstance(project)
          .select(debugTargetParameters, DebugTargetServiceViewContributor::class.java, true, true)
      })
      notification.notify(project)
    }
  }

  internal fun notifyServicesTree(debugTargetParameters: DebugTargetParameters) {
    serviceNotifier.handle(ServiceEventListener.ServiceEvent.createEvent(
      ServiceEventListener.EventType.SERVICE_CHANGED,
      debugTargetParameters,
      DebugTargetServiceViewContributor::class.java
    ))
  }

  override fun dispose() {}

  /**
   * Returns an empty panel when no process has been recorded for the target.
   */
  fun component(debugTargetParameters: DebugTargetParameters): JComponent {
    val processData = runningProcesses[debugTargetParameters.uniqueID]
    if (processData != null) {
      return processData.component
    }
    return JBPanel<Nothing>()
  }

  /**
   * Stopping runs on the IO dispatcher. The entry stays in runningProcesses, so its status later
   * reads STOPPED or FAILED. An unknown ID does nothing.
   */
  fun stop(debugTargetUniqueId: Any) {
    val processData = runningProcesses[debugTargetUniqueId]
    coroutineScope.launch(Dispatchers.IO) {
      processData?.processHandler?.stopProcess()
    }
  }

  fun getGdbServerStatus(uniqueId: Any): GdbServerStatus? {
    val data = runningProcesses[uniqueId]
    return data?.status
  }

  fun isRunning(debugTargetParameters: DebugTargetParameters): Boolean {
    // A missing entry gives a null status, which counts as not running.
    return listOf(GdbServerStatus.STARTING, GdbServerStatus.RUNNING).contains(getGdbServerStatus(debugTargetParameters.uniqueID))
  }

  fun isTerminating(uniqueId: Any): Boolean {
    return runningProcesses[uniqueId]?.processHandler?.isProcessTerminating ?: false
  }

  /**
   * Disposes every tracked server whose ID matches no DebugTargetParameters run configuration.
   * Example: with {A, B} running and only A configured, B is removed and disposed, which kills its
   * process.
   */
  private fun stopRunningServices() {
    val runManager = project.service<RunManager>()
    val existingServiceIds = runManager.allConfigurationsList.asSequence()
      .mapNotNull { (it as? DebugTargetParameters)?.uniqueID }
      .toSet()
    val servicesToKill = runningProcesses.keys
      .toMutableSet()
    servicesToKill.removeAll(existingServiceIds)
    for (key in servicesToKill) {
      val data = runningProcesses.remove(key)
      if (data != null) {
        Disposer.dispose(data)
      }
    }
    serviceNotifier.handle(ServiceEventListener.ServiceEvent.createResetEvent(DebugTargetServiceViewContributor::class.java))
  }

  /**
   * Fire-and-forget wrapper that runs start in the service's coroutine scope.
   */
  fun launch(debugTargetParameters: DebugTargetParameters) {
    coroutineScope.launch {
      start(debugTargetParameters)
    }
  }

  suspend fun start(debugTargetParameters: DebugTargetParameters) {
    // Returns early when the target is already STARTING or RUNNING.
    if (isRunning(debugTargetParameters)) {
      return
    }

    val gdbServerRunParameters = debugTargetParameters.buildGdbServerRunParameters(project)
    val gdbServerCommandLine = RunParametersHelper(project, gdbServerRunParameters).expandedCommandLine()

    // Usage-statistics data is handed to the process listener so the end of the run can be
    // reported against this start.
    val fusData = DebugTargetsCounterUsagesCollector.startDebugTarget(project, debugTargetParameters, gdbServerCommandLine)

    // Parent of the target's UI. On a failed launch it is disposed directly; otherwise it is
    // chained under ProcessData.
    val disposable: Disposable = Disposer.newDisposable(this, "GdbServer " + debugTargetParameters.uniqueID)
    val consoleView: Ref<ConsoleView> = Ref()
    val terminalWidget: Ref<JBTerminalWidget?> = Ref()

    val id = debugTargetParameters.uniqueID

    val loadingDecorator = Ref<LoadingDecorator>()
    val layoutUi = Ref<RunnerLayoutUi>()

    // buildUi fills the Refs on the EDT, and the handler constructor below reads the console and
    // terminal from them.
    withContext(Dispatchers.EDT) {
      buildUi(consoleView, this@GdbServerService, disposable, terminalWidget, debugTargetParameters, layoutUi, loadingDecorator)
    }

    // On failure the target is marked broken with the exception's message or a generic one. The
    // null result then disposes the UI on the EDT and ends start.
    val nullableHandler = withContext(Dispatchers.IO) {
      try {
        GdbServerProcessHandler(gdbServerCommandLine, consoleView.get(), terminalWidget.get(), debugTargetParameters)
      } catch (e: ExecutionException) {
        val message = e.localizedMessage ?: CLionExecutionBundle.message("debug.targets.unknown.error")
        BrokenDebugTargetService.getInstanceAsync(project).markBroken(debugTargetParameters.uniqueID, message)
        null
      }
    } ?: return withContext(Dispatchers.EDT) { Disposer.dispose(disposable) }
    val processHandler = nullableHandler

    // A successful process creation clears any earlier broken mark for this ID.
    BrokenDebugTargetService.getInstanceAsync(project).markFixed(debugTargetParameters.uniqueID)

    withContext(Dispatchers.EDT) {
      consoleView.get().attachToProcess(processHandler)
      processHandler.addProcessListener(GdbServerProcessListener(this@GdbServerService, debugTargetParameters, fusData))
      // startNotify comes after attaching the console and adding the listener, so neither misses
      // early output or events.
      processHandler.startNotify()

      val gdbStartupTimeout = System.currentTimeMillis() + debugTargetParameters.warmUpMs
      val processData = ProcessData(processHandler, gdbStartupTimeout, layoutUi.get().component)
      // Disposal chain: service, then ProcessData, then the per-target UI disposable.
      Disposer.register(this@GdbServerService, processData)
      Disposer.register(processData, disposable)
      // The new entry replaces any previous data for the same ID and disposes it.
      runningProcesses.put(id, processData)?.let { Disposer.dispose(it) }

      notifyServicesTree(debugTargetParameters)

      // Polls in steps of at most 1500 ms until RUNNING or the warm-up budget runs out. Example:
      // warmUpMs 4000 gives steps of 1500, 1500 and 1000, after which timeLeft is 2500, 1000 and
      // -500. If the process exits during warm-up, the thrown ExecutionException is logged and the
      // terminal is not connected.
      runCatching {
        val timeLeft = Ref<Int>()
        timeLeft.set(debugTargetParameters.warmUpMs)

        reportProgressScope(timeLeft.get() as Int) { reporter ->
          while (timeLeft.get() as Int > 0) {
            when (processData.status) {
              GdbServerStatus.RUNNING -> break
              GdbServerStatus.STARTING -> {
                val dTime = min(timeLeft.get() as Int, 1500)
                reporter.sizedStep((dTime)) {
                  delay(dTime.toLong())
                  timeLeft.set((timeLeft.get() as Int) - 1500)
                }
              }
              GdbServerStatus.STOPPED, GdbServerStatus.FAILED -> {
                throw ExecutionException(CLionExecutionBundle.message("dialog.message.gdbserver.did.not.start"))
              }
            }
          }
        }

        // The terminal connects over TCP to localhost on the target's console port, and connection
        // errors are written into the terminal itself.
        val widget = terminalWidget.get()
        if (widget != null) {
          val project = widget.project
          val ttyConnector = TcpTtyConnector(project, "localhost", debugTargetParameters.consolePort, disposable) { exception ->
            terminalWidget.get()!!.terminal.nextLine()
            terminalWidget.get()!!.terminal.writeUnwrappedString(exception.localizedMessage)
          }
          widget.start(ttyConnector)
        }
      }.onFailure {
        // Control-flow exceptions such as cancellation are rethrown, so only real failures are
        // logged.
        rethrowControlFlowException(it)
        Logger.getInstance(GdbServerService::class.java).info(it)
      }

      // The loading indicator is stopped whether warm-up succeeded or failed.
      loadingDecorator.get()?.stopLoading()

      notifyServicesTree(debugTargetParameters)
      ActivityTracker.getInstance().inc()
    }
  }

  @RequiresEdt
  fun restart(debugTargetParameters: DebugTargetParameters) {
    // A target that isn't STARTING or RUNNING is started fresh; otherwise its current entry goes
    // to restartRunningProcess.
    if (!isRunning(debugTargetParameters)) {
      launch(debugTargetParameters)
    } else {
      val processData = runningProcesses[debugTargetParameters.uniqueID]
      coroutineScope.launch {
        restartRunningProcess(processData, this@GdbServerService, debugTargetParameters)
      }
    }
  }

  fun markDownloaded(symbolFile: File) {
    coroutineScope.launch(Dispatchers.IO) {
      markDownloadedSymbol(symbolFile)
    }
  }

  /**
   * Does nothing for an unknown ID. A live process gets the callback, which is removed with the
   * given disposable; a terminating or terminated one throws instead.
   */
  @Throws(ExecutionException::class)
  fun addTerminatedListener(uniqueId: Any, disposable: Disposable, callback: Runnable) {
    val data = runningProcesses[uniqueId]
    val processHandler = data?.processHandler
    if (processHandler != null) {
      if (!processHandler.isProcessTerminating && !processHandler.isProcessTerminated) {
        processHandler.addProcessListener(CallbackProcessListener(callback), disposable)
      } else {
        throw ExecutionException(CLionExecutionBundle.message("gdb.server.terminated.unexpectedly"))
      }
    }
  }
}
