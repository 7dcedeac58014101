package com.jetbrains.cidr.cpp.makefile.execution.compound

import com.intellij.execution.RunManager
import com.intellij.idea.performAction
import com.intellij.idea.runConfiguration
import com.intellij.idea.startApplication
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.makefile.wizard.MakefileProjectOpenProcessor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

class CLionNativeAppRunConfigurationTest {
  @Test
  fun eachMakeTargetGetsAConfigurationThatRunsWhatTheTargetBuilds(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("main.c").writeText("int main(void) { return 3; }\n")
    dir.resolve("Makefile").writeText("all: app\napp: main.c\n\tgcc -o app main.c\nmain.o: main.c\n\tgcc -c main.c\nclean:\n\trm -f app main.o\n")
    val project = MakefileProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
    // No configuration for the clean target or an object file.
    assertEquals(listOf("all", "app"), RunManager.getInstance(project).allSettings.map { it.name }.sorted())

    // The Build action builds the selected configuration's target (all, the first by name); then app runs.
    assertTrue(performAction("Cidr.BuildTarget", project, null))
    BackgroundTaskQueue.waitForQueuedTasks()
    assertEquals(3, runConfiguration(project, "app", "Run"))
  }
}
