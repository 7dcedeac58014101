/*
 * Subscribes a listener to MesonModelManager before any Meson project is linked, then links and
 * refreshes one and waits for two model changes. It expects one onModelInitialized call and two
 * onModelChanged calls, the last of which lists the app target. A subscriber added afterwards must
 * get onModelInitialized straight away with the latest state. The test is skipped without meson on
 * PATH.
 */
package com.jetbrains.cidr.meson.project

import com.intellij.idea.startApplication
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.meson.ID
import com.jetbrains.cidr.meson.MesonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.writeText

class MesonModelManagerInitializationTest {
  @Test
  fun onModelInitializedFiresOnceWhenTheMesonWorkspaceIsInitializedAndAtOnceForLaterSubscribers(@TempDir dir: Path) {
    assumeTrue(System.getenv("PATH").split(File.pathSeparator).any { File(it, "meson").canExecute() }, "meson is not installed")
    dir.resolve("meson.build").writeText("project('tiny', 'c')\nexecutable('app', 'main.c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Copy-on-write lists let the callbacks add entries while the test thread polls their sizes.
    val initialized = CopyOnWriteArrayList<MesonModelManager.State>()
    val changed = CopyOnWriteArrayList<MesonModelManager.State>()
    MesonModelManager.getInstance(project).safelySubscribe(CoroutineScope(SupervisorJob()), object : MesonModelManager.Listener {
      override fun onModelInitialized(newState: MesonModelManager.State) { initialized += newState }
      override fun onModelChanged(oldState: MesonModelManager.State, newState: MesonModelManager.State) { changed += newState }
    })
    // No Meson project is linked yet, so subscribing alone fires nothing.
    assertEquals(0, initialized.size)

    MesonUtil.linkMesonProject(project, LocalFileSystem.getInstance().findFileByNioFile(dir)!!)
    ExternalSystemUtil.refreshProject(dir.toString(), ImportSpecBuilder(project, ID))
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for up to 60 s until two changes have arrived.
    while (changed.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)

    assertEquals(1, initialized.size)
    assertEquals(2, changed.size)
    assertTrue(changed.last().targets.any { it.name == "app" })

    val late = CopyOnWriteArrayList<MesonModelManager.State>()
    // This listener overrides only onModelInitialized.
    MesonModelManager.getInstance(project).safelySubscribe(CoroutineScope(SupervisorJob()), object : MesonModelManager.Listener {
      override fun onModelInitialized(newState: MesonModelManager.State) { late += newState }
    })
    // The late subscriber gets exactly one call, carrying a state equal to the last change.
    assertEquals(listOf(changed.last()), late)
  }
}
