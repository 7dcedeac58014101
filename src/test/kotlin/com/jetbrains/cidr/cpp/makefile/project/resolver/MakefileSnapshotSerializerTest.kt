/*
 * Checks that MakefileSnapshotSerializer stores a per-project map from source file to parsed
 * compiler command, reads it back equal, deletes it, and refuses a stream whose leading version
 * int differs. The stored value is built by running a real gcc command line through
 * CPPCompilationCommandParser.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.cidr.cpp.external.system.project.command.CPPCompilationCommandParser
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult
import com.jetbrains.cidr.cpp.project.command.CPPCompilationCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Path

class MakefileSnapshotSerializerTest {
  // A command as the parser gives it to the resolver, which stores it in the snapshot.
  private val command = (CPPCompilationCommandParser(null).parse(CPPCompilationCommand("/p", "main.c", "gcc -c -O2 main.c", emptyList()))
    as CPPCommandParserResult.SuccessCommandObject).commandObject
  /**
   * One entry: the absolute path /p/main.c mapped to that parsed command.
   */
  private val snapshot = mapOf(File("/p/main.c") to command)

  @Test
  fun `snapshot is saved per project, loaded back and deleted`(@TempDir system: Path) {
    // setProperty returns the old value, kept so the finally block can restore it. Pointing
    // idea.system.path at the temp dir is what puts the state file under makefiles inside it.
    val previous = System.setProperty("idea.system.path", system.toString())
    try {
      val project = ProjectImpl(system.resolve("demo"), PluginDescriptorLoader.loaded())
      val serializer = MakefileSnapshotSerializer()
      // Before any save, load gives an empty map rather than null.
      assertEquals(emptyMap<File, CPPCommandObject>(), serializer.load(project))
      serializer.save(snapshot, project)
      assertTrue(project.stateFile()!!.startsWith(system.resolve("makefiles")))
      // A new serializer instance is used, so the map must come back from storage, not from the
      // first instance's fields.
      assertEquals(snapshot, MakefileSnapshotSerializer().load(project))
      serializer.delete(project)
      assertEquals(emptyMap<File, CPPCommandObject>(), serializer.load(project))
    }
    finally {
      // clearProperty is needed when there was no old value, because System.setProperty rejects a
      // null value with NullPointerException.
      if (previous == null) System.clearProperty("idea.system.path") else System.setProperty("idea.system.path", previous)
    }
  }

  @Test
  fun `snapshot of another format version is not read`() {
    // The stream holds nothing but a four-byte version header, one higher than the current
    // SERIALIZATION_VERSION.
    val bytes = ByteArrayOutputStream().also { DataOutputStream(it).writeInt(MakefileSnapshotSerializer.SERIALIZATION_VERSION + 1) }.toByteArray()
    // readSnapshot takes a stream supplier and gives null for a version it does not accept.
    assertNull(MakefileSnapshotSerializer().readSnapshot { ByteArrayInputStream(bytes) })
  }
}
