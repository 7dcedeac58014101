package com.jetbrains.cidr.cpp.cmake

import com.intellij.idea.openProject
import com.intellij.idea.startApplication
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The registered project listener turns the workspace's refresh events into a wait the tests can block on. */
class CMakeTestVfsRefreshServiceTest {
  @Test
  fun waitEndsWhenTheGeneratedFilesAreRefreshed(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = openProject(dir)
    val publisher = project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC)
    val service = CMakeTestVfsRefreshService.getInstance(project)

    // No files to refresh: nothing is pending, so the wait returns at once.
    publisher.filesWillBeRefreshedAfterGeneration(emptyList())
    CompletableFuture.runAsync { service.waitForVfsRefresh() }.get(30, TimeUnit.SECONDS)

    publisher.filesWillBeRefreshedAfterGeneration(listOf(File(dir.toFile(), "CMakeCache.txt")))
    val waiting = CompletableFuture.runAsync { service.waitForVfsRefresh() }
    Thread.sleep(200)
    assertTrue(!waiting.isDone, "the wait must last until the refresh is reported")
    publisher.filesRefreshedAfterGeneration()
    waiting.get(30, TimeUnit.SECONDS)
  }
}
