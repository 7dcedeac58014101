/*
 * Gathers the project's CTest test list in the background once at startup, and again when the
 * execution target changes, when a CMake reload finishes without cancellation, or when a build
 * succeeds. Each collection is launched in the holder's scope under a cancellable background
 * progress and writes its result into the CidrCTestProjectState service. After each finished
 * collection a version counter goes up, and the class reports that counter as its modification
 * count. A finished reload also restarts highlighting of open CMakeLists files, and an action
 * listener keeps a popup anchor for the run-context action.
 */
package com.jetbrains.cidr.cpp.execution.testing.ctest

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.execution.ExecutionTargetListener
import com.intellij.execution.ExecutionTargetManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.application
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import com.jetbrains.cmake.CMakeListsFileType
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

class CTestProjectTestsUpdater : ProjectActivity, ModificationTracker {
  object Util {
    /**
     * Project user-data key holding a popup anchor; it is set from the event's data context before
     * the run-context action and cleared to null before an executor action.
     */
    @JvmField
    val DEBUG_TEST_SELECTION_DLG_POINT = Key.create<RelativePoint>("DEBUG_TEST_SELECTION_DLG_POINT")
  }

  /**
   * Volatile so that readers of getModificationCount on other threads see increments made by
   * background collections; it starts at 1.
   */
  @Volatile
  private var  myTestInfoVersion = (1).toLong()


  override suspend fun execute(project: Project) {
    // In unit-test mode nothing is collected and no listener is attached.
    if (application.isUnitTestMode) return
    collectTestsInfoInBackground(project)
    val connection = project.getMessageBus().connect()
    connection.subscribe(ExecutionTargetManager.TOPIC, ExecutionTargetListener {
      collectTestsInfoInBackground(project)
    })

    connection.subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingFinished(canceled: Boolean) {
        // A cancelled reload leaves both the test list and the inspections untouched.
        if (canceled) return
        collectTestsInfoInBackground(project)
        // The listener object itself is passed as the restart reason.
        restartCMakeListInspections(project, this)
      }
    })

    connection.subscribe(CidrBuildListener.TOPIC, object : CidrBuildListener {
      override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
        // A failed build does not trigger a collection.
        if (result.succeeded) collectTestsInfoInBackground(project)
      }
    })

    connection.subscribe(AnActionListener.TOPIC, object : AnActionListener {
      override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
        // Matching is by canonical class-name strings, so an action class with another name or
        // package does not match.
        val actionClassName = action.javaClass.getCanonicalName()
        if ("com.intellij.execution.ExecutorRegistryImpl.ExecutorAction" == actionClassName) {
          Util.DEBUG_TEST_SELECTION_DLG_POINT.set(project, null)
        }
        else if ("com.intellij.execution.actions.RunContextAction" == actionClassName) {
          Util.DEBUG_TEST_SELECTION_DLG_POINT.set(project, JBPopupFactory.getInstance().guessBestPopupLocation(event.getDataContext()))
        }
      }
    })
  }

  fun incTestInfoVersion() {
    ++myTestInfoVersion
  }

  override fun getModificationCount(): Long {
    return myTestInfoVersion
  }

  private fun collectTestsInfoInBackground(project: Project) {
    // The launched work belongs to the holder's scope, not to the caller.
    val coroutineScope = CTestCoroutineScopeHolder.getInstance(project).coroutineScope
    coroutineScope.launch {
      // The true argument makes the progress cancellable from the UI.
      withBackgroundProgress(project, CidrCTestBundle.message("ctest.updating.tests.info"), true) {
        // Bridges to a ProgressIndicator, because doCollectTestsInfo and CTestUtil take an
        // indicator rather than a coroutine context.
        coroutineToIndicator {  indicator ->
          doCollectTestsInfo(project, indicator)
          // doCollectTestsInfo catches its own exceptions except cancellation, so the version is bumped
          // after every finished collection, including failed or empty ones.
          incTestInfoVersion()
        }
      }
    }
  }
}
private fun restartCMakeListInspections(project: Project, reason: Any) {
  val codeAnalyzer = DaemonCodeAnalyzerEx.getInstanceEx(project)
  val psiManager = PsiManager.getInstance(project)
  // Only open editors on CMakeLists files count; their PSI is looked up inside a read action, and
  // files without PSI are dropped.
  val cmakeListsFiles = FileEditorManager.getInstance(project).getAllEditors()
    .mapNotNull { editor ->
      val file = editor.getFile()
      if (file != null && file.fileType is CMakeListsFileType) {
        runReadAction {
          psiManager.findFile(file)
        }
      } else null
    }
  for (cmakeListsFile in cmakeListsFiles) {
    codeAnalyzer.restart(cmakeListsFile, reason)
  }
}

/**
 * Stores the tests of the selected build configuration in the project state, or clears the state
 * when nothing is selected.
 */
private fun doCollectTestsInfo(project: Project, indicator: ProgressIndicator) {
  try {
    val state = project.service<CidrCTestProjectState>()
    val configs = CMakeAppRunConfiguration.getSelectedBuildAndRunConfigurations(project)
    if (configs == null) {
      CTestUtil.LOG.info("No selected configuration")
      state.setTests(null, null)
      return
    }

    val tests = CTestUtil.getInfos(project, indicator, configs.buildConfiguration, CidrCTestCommandLineState.getTestListParams(null, configs.buildConfiguration))
    state.setTests(tests, configs.buildConfiguration)
    // A default run configuration is created only when at least one test was found; a null or
    // empty list just stores the result.
    if (!tests.isNullOrEmpty()) {
      CTestUtil.createDefaultRunConfigurationForTests(project)
    }

  }
  catch (e: Exception) {
    // Cancellation is rethrown so the progress and coroutine can unwind; any other exception is
    // only logged as a warning, and the state keeps whatever was last set.
    if (e is ProcessCanceledException || e is CancellationException) throw e
    CTestUtil.LOG.warn(CidrCTestBundle.message("ctest.error.json.any"), e)
  }
}
