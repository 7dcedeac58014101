/*
 * Compiles single files of a compilation-database project through CompDBBuild.compileFile, which
 * returns a future of CidrBuildResult. The tests check the results it returns and the ones
 * published to CidrBuildListener.TOPIC on the project's message bus. Each test opens its project
 * with the open helper, then builds an explicit CompDBCompileConfiguration for the file. The
 * second test runs "sleep 30" as the compiler and closes the build log in the MessageView,
 * expecting the future to end as canceled.
 */
package com.jetbrains.cidr.cpp.compdb.execution.build

import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.content.MessageView
import com.jetbrains.cidr.cpp.compdb.CompDBWorkspace
import com.jetbrains.cidr.cpp.compdb.wizard.CompDBProjectOpenProcessor
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class CompDBBuildTest {
  @Test
  fun compilesFileThroughBuildEngineAndReportsParsedError(@TempDir dir: Path) {
    startApplication(emptyList())
    dir.resolve("good.c").toFile().writeText("int good(void) { return 0; }\n")
    dir.resolve("bad.c").toFile().writeText("int bad(void) {\n  return undeclared;\n}\n")
    val project = open(dir)
    // A thread-safe list, since the listener may be called off the test thread.
    val finished = CopyOnWriteArrayList<CidrBuildResult>()
    project.messageBus.connect().subscribe(CidrBuildListener.TOPIC, object : CidrBuildListener {
      override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
        finished.add(result)
      }
    })

    val good = compile(project, dir, "good.c")
    assertTrue(good.succeeded, good.message)
    // The -o argument built in compile puts the object file next to the source.
    assertTrue(dir.resolve("good.o").toFile().isFile)

    // gcc's "bad.c:2:10: error: 'undeclared' undeclared" line is parsed into the result.
    val bad = compile(project, dir, "bad.c")
    // A failed build is one that neither succeeded nor was canceled.
    assertFalse(bad.succeeded || bad.canceled)
    assertEquals(1, bad.errors)
    // The message carries file and line followed by a space, as "bad.c:2: ", not gcc's
    // "bad.c:2:10:" form.
    assertTrue(bad.message.contains("bad.c:2: ") && bad.message.contains("undeclared"), bad.message)
    // The listener saw both results, in build order and equal to the returned ones.
    assertEquals(listOf(good, bad), finished)
  }

  @Test
  fun closingBuildLogStopsRunningBuild(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = open(dir)
    // "sleep 30" stands in for the compiler, so the build keeps running long enough to be stopped.
    val configuration = CompDBCompileConfiguration("slow", CompDBWorkspace.getInstance(project)!!.getEnvironment(), dir.toFile(),
                                                   dir.resolve("slow.c").toFile(), File("sleep"), listOf("30"))
    val result = CompDBBuild.compileFile(project, configuration, "Compile slow")
    val messages = MessageView.getInstance(project).contentManager
    // Closes and disposes the one content in the message view, which is this build's log; that
    // stop must cancel the process.
    messages.removeContent(messages.contents.single(), true)
    // The 10-second wait is shorter than the 30-second sleep, so only a cancellation can complete
    // the future in time.
    val canceled = result.get(10, TimeUnit.SECONDS)
    assertTrue(canceled.canceled && !canceled.succeeded, canceled.message)
  }

  private fun open(dir: Path): Project {
    dir.resolve("compile_commands.json").toFile().writeText(
      """[{"directory": "$dir", "arguments": ["gcc", "-c", "good.c"], "file": "good.c"}]""")
    // The one entry names good.c. Files are compiled through explicit configurations, so the entry
    // only needs to make the directory open as a database project.
    return CompDBProjectOpenProcessor().doOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir)!!, null, false)!!
  }

  private fun compile(project: Project, dir: Path, name: String): CidrBuildResult {
    val workspace = CompDBWorkspace.getInstance(project)!!
    val file = dir.resolve(name).toFile()
    // The output path swaps ".c" for ".o", for example dir/bad.c becomes dir/bad.o.
    val configuration = CompDBCompileConfiguration(name, workspace.getEnvironment(), dir.toFile(), file, File("gcc"),
                                                   listOf("-c", file.path, "-o", file.path.replace(".c", ".o")))
    // get() blocks until the build finishes.
    return CompDBBuild.compileFile(project, configuration, "Compile $name").get()
  }
}
