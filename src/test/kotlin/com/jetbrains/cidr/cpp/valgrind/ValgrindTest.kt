/*
 * Drives the memcheck pipeline without the IDE: gcc builds a small C program, valgrind runs it
 * with the parameters ValgrindCommandLineParametersBuilder produces, and the output file is fed
 * through ValgrindOutputConsumer and ValgrindHandler into a MemoryProfileTreeDataModel. The
 * model's errors are then checked kind by kind, along with their stack frames. A second pass feeds
 * the same output in two pieces, to show that an error is only added once its text is complete.
 * Both consumers share one Disposable, which is disposed at the end.
 */
package com.jetbrains.cidr.cpp.valgrind

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.cpp.profiling.MemoryProfileFileReader
import com.jetbrains.cidr.cpp.profiling.MemoryProfileTreeDataModel
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class ValgrindTest {
  /**
   * A Project whose every method returns null, so the model can be built without starting the
   * application; a method with a primitive return type would throw if called.
   */
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

  @Test
  fun memcheckRunOfALeakingProgramGivesItsErrors(@TempDir dir: Path) {
    assumeTrue(File("/usr/bin/valgrind").exists() && File("/usr/bin/gcc").exists())
    Files.writeString(dir.resolve("leak.c"), "#include <stdlib.h>\nint main() {\n  int *p = malloc(4 * sizeof(int));\n  p[4] = 1;\n  return 0;\n}\n")
    // -g and -O0 keep the source line numbers that the frame assertions below rely on.
    assertEquals(0, ProcessBuilder("gcc", "-g", "-O0", "-o", "leak", "leak.c").directory(dir.toFile()).start().waitFor())
    val output = dir.resolve("valgrind_output")
    val builder = ValgrindCommandLineParametersBuilder()
    val parameters = builder.build("--leak-check=full", emptyList(), output.toString())
    // tryAppend returns true and adds the option when the parameters do not contain it yet.
    assertTrue(builder.tryAppend("--trace-children", "yes", parameters))
    // Returns false because --leak-check is already set from the user's options, so the parameters
    // keep --leak-check=full.
    assertFalse(builder.tryAppend("--leak-check", "no", parameters), "the user's own value stays")
    ProcessBuilder(listOf("/usr/bin/valgrind") + parameters + dir.resolve("leak").toString()).start().waitFor()

    val model = MemoryProfileTreeDataModel("Valgrind", project)
    val disposable = Disposer.newDisposable()
    // stop() is called at once because valgrind has already finished; the assertions below depend
    // on the whole file having reached the consumer by the time it returns.
    MemoryProfileFileReader(output, ValgrindOutputConsumer(ValgrindHandler(model, CidrToolEnvironment()), disposable), "Valgrind").stop()
    // Destructuring takes the first two errors in order: the invalid write happens while the
    // program runs, and the leak is reported at exit.
    val (write, leak) = model.errors
    assertEquals("InvalidWrite" to "Invalid write of size 4", write.kind to write.message)
    val place = write.problemDescriptions[0].stack.frames[0]
    assertEquals(listOf("main", dir.toRealPath().toString(), "leak.c", "4"), listOf(place.function, place.directory, place.file, place.line))
    // The second description is where the block was allocated; the allocator's own frames come
    // first, so main is the last frame.
    val allocation = write.problemDescriptions[1]
    assertTrue(allocation.text.contains("alloc'd"), allocation.text)
    assertEquals("main", allocation.stack.frames.last().function)
    assertEquals("Leak_DefinitelyLost", leak.kind)
    // 16 bytes is the 4 * sizeof(int) block with 4-byte ints, allocated once and never freed.
    assertTrue(leak.message.startsWith("16 bytes in 1 blocks are definitely lost"), leak.message)

    // an error cut in two is read once its end has come
    val text = Files.readString(output)
    val parts = MemoryProfileTreeDataModel("Valgrind", project)
    val consumer = ValgrindOutputConsumer(ValgrindHandler(parts, CidrToolEnvironment()), disposable)
    // The first "<what>" lies inside the first error, so this piece holds no complete error and
    // the model must stay empty.
    consumer.consume(text.substring(0, text.indexOf("<what>")))
    assertTrue(parts.errors.isEmpty())
    consumer.consume(text.substring(text.indexOf("<what>")))
    assertEquals(listOf("InvalidWrite", "Leak_DefinitelyLost"), parts.errors.map { it.kind })
    Disposer.dispose(disposable)
  }
}
