/*
 * Checks that DebugTargetRunner turns down a debug run when the selected debug target is the
 * native one, while CLionRunner still accepts it. The debug targets feature is switched on through
 * an application-wide advanced setting. The project's stored debug target is set to a value no
 * target matches, and the selection then resolves to NativeDebugTarget. The setting is switched
 * back off in finally so that later tests start with the feature disabled.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.CLionRunner
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The debug-target runner leaves a run to the others while the native target is selected, as it is when the stored one is gone. */
class DebugTargetRunnerTest {
  @Test
  fun declinesWhileTheNativeTargetIsSelected(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val configuration = CMakeAppRunConfiguration(project, null, "app")
    AdvancedSettings.setBoolean("clion.debug.targets.enabled", true)
    // "gone" is stored under the key that DebugTargetService reads, and it names no existing
    // target.
    PropertiesComponent.getInstance(project).setValue("DEBUG_TARGETS_KEY", "gone")
    try {
      assertSame(NativeDebugTarget, project.service<DebugTargetService>().selectedDebugTarget)
      // CLionRunner accepts the same debug run, so the run still has a runner after
      // DebugTargetRunner declines.
      assertTrue(CLionRunner().canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
      assertFalse(DebugTargetRunner().canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
    }
    finally {
      AdvancedSettings.setBoolean("clion.debug.targets.enabled", false)
    }
  }
}
