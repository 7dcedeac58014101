/*
 * Checks that the project-level DTrace stack reader caches parsed frames per function. Two frames
 * differing only in their `+0x..` offset yield the same object, and the offset is left out of the
 * full name. A bare address becomes a `CantBeParsedCall` holding the text unchanged.
 */
package com.intellij.profiler.clion

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.profiler.model.CantBeParsedCall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DTraceStackReaderTest {
  @Test
  fun framesAreReadOnceAndUnreadableOnesKept(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val reader = NativeCallDTraceCachingStackElementReader.getInstance(project)

    val call = reader.parseStackElement("app`ns::Worker::run(int)+0x1c") as DTraceNavigatableNativeCall
    assertEquals("app`ns::Worker::run(int)", call.fullName())
    assertSame(call, reader.parseStackElement("app`ns::Worker::run(int)+0x20"), "one element per function, whatever the offset")
    assertEquals(CantBeParsedCall("0x7fff5fc01000"), reader.parseStackElement("0x7fff5fc01000"))
  }
}
