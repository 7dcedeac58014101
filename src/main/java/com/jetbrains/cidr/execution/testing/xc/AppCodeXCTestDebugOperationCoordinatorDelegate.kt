package com.jetbrains.cidr.execution.testing.xc

import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.RunManager
import com.intellij.execution.RunManagerEx
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.content.impl.ContentImpl
import com.intellij.ui.mac.foundation.Foundation.NSArray
import com.intellij.ui.mac.foundation.Foundation.NSDictionary
import com.intellij.ui.mac.foundation.Foundation.invoke
import com.intellij.ui.mac.foundation.Foundation.toStringViaUTF8
import com.intellij.ui.mac.foundation.ID
import com.jetbrains.cidr.execution.AppCodeAppRunConfiguration
import com.jetbrains.cidr.execution.AppCodeAppRunConfigurationType
import com.jetbrains.cidr.execution.AppCodeExecutionTarget
import com.jetbrains.cidr.execution.AppCodeLauncher
import com.jetbrains.cidr.execution.ExecutableData
import com.jetbrains.cidr.execution.testing.CidrTestLog
import com.jetbrains.cidr.xcode.Xcode
import com.sun.jna.Callback
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class AppCodeXCTestDebugOperationCoordinatorDelegate(private val project: Project, private val environment: ExecutionEnvironment) {
  companion object {
    private val IS_APP_PROCESS = Key.create<Boolean>("IS_APP_PROCESS")
  }

  private val sessionMap: MutableMap<Long, ProcessHandler> = ConcurrentHashMap()

  private val disposable = Disposer.newDisposable()

  /**
   * Native delegate instance, null once released
   */
  var objcObject: ID? = null
    private set

  /** hold strong references to callbacks */
  private val callbackHolder = ArrayList<Callback>()

  init {
    project.messageBus.connect(disposable).subscribe(ExecutionManager.EXECUTION_TOPIC, object : ExecutionListener {
      private var previousContent: RunContentDescriptor? = null

      override fun processStarting(executorId: String, env: ExecutionEnvironment) {
        // Only launches marked by _XCT_launchProcess are handled; every other run in the project
        // passes through untouched.
        if (IS_APP_PROCESS.get(env) == true) {
          val instance = RunContentManager.getInstance(project)
          // The selection is captured before the app's run tab appears so processStarted can
          // switch back to it.
          previousContent = instance.selectedContent
        }
      }

      override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
        if (IS_APP_PROCESS.get(env) == true) {
          // remember the process started
          this@AppCodeXCTestDebugOperationCoordinatorDelegate.sessionMap[env.executionId] = handler
          // select again the content that was selected before the app process started
          (previousContent?.attachedContent as? ContentImpl)?.let { it.manager?.setSelectedContent(it) }
        }
      }
    })

    val launchProcessCallback = object : Callback {
      fun callback(path: ID, bundleID: ID, arguments: ID, environmentVariables: ID): ID {
        return _XCT_launchProcess(path, bundleID, arguments, environmentVariables)
      }
    }
    // JNA callbacks hold no reference from native code, so each one stays in this list until
    // release(); if a callback object were collected while the native delegate still holds its
    // pointer, the call would jump into freed memory.
    callbackHolder.add(launchProcessCallback)
    val getProgressForLaunchCallback = object : Callback {
      fun callback(sessID: ID): ID {
        return _XCT_getProgressForLaunch(invoke(sessID, "longValue").toLong())
      }
    }
    callbackHolder.add(getProgressForLaunchCallback)
    val terminateProcessCallback = object : Callback {
      fun callback(sessID: ID) {
        _XCT_terminateProcess(invoke(sessID, "longValue").toLong())
      }
    }
    callbackHolder.add(terminateProcessCallback)
    val didFinishExecutingTestPlanCallback = object : Callback {
      fun callback() {
        _XCT_didFinishExecutingTestPlan()
      }
    }
    callbackHolder.add(didFinishExecutingTestPlanCallback)

    objcObject = invoke(invoke("AppCodeXCTestDebugOperationCoordinatorDelegateImpl", "alloc"),
                        "initWithLaunchProcessCallback:getProgressForLaunchCallback:terminateProcessCallback:didFinishExecutingTestPlanCallback:",
                        launchProcessCallback,
                        getProgressForLaunchCallback,
                        terminateProcessCallback,
                        didFinishExecutingTestPlanCallback)
  }

  fun release() {
    // Disposing first disconnects the execution listener, so no further app processes are recorded
    // in sessionMap after release.
    Disposer.dispose(disposable)
    // Native callbacks are cancelled before the object is released so none of them can reach this
    // instance once objcObject is cleared.
    invoke(objcObject, "cancelAllCallbacks")
    invoke(objcObject, "release")
    objcObject = null
    callbackHolder.clear()
  }

  // called from native callback
  fun _XCT_launchProcess(path: ID, bundleID: ID, arguments: ID, environmentVariables: ID): ID {
    // The id is assigned here, on the calling thread, because it must be returned to native code
    // at once while the real launch happens later on the EDT.
    val executionId = ExecutionEnvironment().assignNewExecutionId()
    CidrTestLog.LOG.assertTrue(executionId > 0)
    val pathString = toStringViaUTF8(path)!!
    val envs = NSDictionary.toStringMap(environmentVariables)

    // The bootstrap library is injected only for Xcode 9 through 11, inclusive of 9 and exclusive
    // of 12.
    if (Xcode.getVersion().isOrGreaterThan(9) && Xcode.getVersion().lessThan(12)) {
      val bootstrapLibraryPath = getBootstrapLibraryPath()
      if (bootstrapLibraryPath != null) {
        envs["DYLD_INSERT_LIBRARIES"] = bootstrapLibraryPath
      }
    }

    val argsList = ArrayList<String>()
    val nsArray = NSArray(arguments)
    val count = nsArray.count()
    for (i in 0 until count) {
      // Elements that cannot be read as UTF-8 strings are dropped rather than failing the whole
      // launch.
      val element = toStringViaUTF8(nsArray.at(i)) ?: continue
      argsList.add(element)
    }

    // launch the app later on the EDT, inside a write action
    ApplicationManager.getApplication().invokeLater {
      ApplicationManager.getApplication().runWriteAction(Computable {
        val runConfig = findOrCreateConfiguration(pathString) {
          it.makeActive = false
          // Each argument is quoted separately, so ["a b", "c"] becomes "a b" "c" and spaces
          // inside one argument survive joining.
          it.programParameters = argsList.joinToString(" ") { StringUtil.wrapWithDoubleQuote(StringUtil.escapeQuotes(it)) }
          it.envs = envs
          it.executableData = ExecutableData(pathString)
        }
        val builder = ExecutionUtil.createEnvironment(environment.executor, runConfig)!!
        val executionEnvironment = builder.target(environment.executionTarget).build()
        executionEnvironment.putUserData(AppCodeLauncher.ALLOW_CONCURRENT_SIMULATOR_SESSIONS, true)
        executionEnvironment.putUserData(IS_APP_PROCESS, true)
        executionEnvironment.executionId = executionId
        executionEnvironment.runner.execute(executionEnvironment)
      })
    }

    // The execution id is returned as an NSNumber; native code passes it back as sessID and it is
    // read with longValue.
    return invoke("NSNumber", "numberWithInt:", executionId)
  }

  private fun findOrCreateConfiguration(pathString: String, configure: (AppCodeAppRunConfiguration) -> Unit): RunnerAndConfigurationSettings {
    val runManager = RunManager.getInstance(project)

    val typeInstance = ConfigurationTypeUtil.findConfigurationType(AppCodeAppRunConfigurationType::class.java)

    // Only temporary configurations for the same executable path are reused, so configurations the
    // user created are never modified.
    val existingConf = runManager.getConfigurationSettingsList(typeInstance).find {
      it.isTemporary && (it.configuration as AppCodeAppRunConfiguration).executableData?.path == pathString
    }

    if (existingConf != null) {
      configure(existingConf.configuration as AppCodeAppRunConfiguration)
      return existingConf
    }

    val configName = FileUtil.getNameWithoutExtension(File(pathString))
    val factory = typeInstance.factory
    val runConfig = runManager.createConfiguration(configName, factory)
    runManager.setUniqueNameIfNeeded(runConfig)
    runConfig.isTemporary = true

    val appRunConfiguration = runConfig.configuration as AppCodeAppRunConfiguration
    appRunConfiguration.onNewConfigurationCreated()
    configure(appRunConfiguration)

    (runManager as RunManagerEx).setBeforeRunTasks(runConfig.configuration, emptyList())

    runManager.addConfiguration(runConfig)

    return runConfig
  }

  // called from native callback
  fun _XCT_getProgressForLaunch(sessionID: Long): ID {
    // Progress is reported only once processStarted has recorded the handler, so this stays false
    // while the launch is still queued on the EDT.
    return invoke("NSNumber", "numberWithBool:", sessionMap.containsKey(sessionID))
  }

  // called from native callback
  fun _XCT_terminateProcess(sessionID: Long): ID {
    // An unknown or already terminated session is ignored, and true is still reported.
    sessionMap[sessionID]?.let {
      it.destroyProcess()
      sessionMap.remove(sessionID)
    }
    return invoke("NSNumber", "numberWithBool:", true)
  }

  // called from native callback
  fun _XCT_didFinishExecutingTestPlan() {
    // Every app process still running is destroyed once the test plan finishes, and the map is
    // emptied.
    sessionMap.values.forEach {
      it.destroyProcess()
    }
    sessionMap.clear()
  }

  @NlsSafe
  private fun getBootstrapLibraryPath(): String? {
    val buildDestination = (environment.executionTarget as? AppCodeExecutionTarget)?.destination
    if (buildDestination != null) {
      return when {
        buildDestination.isSimulator -> {
          buildDestination.simulator!!.runtime.getRootSubFilePath("Resources/RuntimeRoot/Developer/usr/lib/libXCTTargetBootstrapInject.dylib")
        }
        // Devices whose OS version is missing or cannot be parsed, or is below 11, get no injected
        // library.
        buildDestination.device?.osVersion?.let { Version.parseVersion(it) }?.isOrGreaterThan(11) == true -> {
          "/Developer/usr/lib/libXCTTargetBootstrapInject.dylib"
        }
        else -> null
      }
    }

    return null
  }
}
