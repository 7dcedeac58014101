package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage.MessageLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The collector reads the warnings and errors CMake prints while it configures a project. */
class CMakeMessagesCollectorTest {
  @Test
  fun `messages of a cmake run carry their level, file, line and text`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), """
      cmake_minimum_required(VERSION 3.10)
      project(demo NONE)
      message(WARNING "careful\nsecond line")
      message(SEND_ERROR "broken")
    """.trimIndent())
    val collector = CMakeMessagesCollector(null, null, dir)
    val handler = OSProcessHandler(GeneralCommandLine("cmake", "-S", dir.toString(), "-B", dir.resolve("build").toString()))
    collector.attachToProcess(handler)
    handler.startNotify()

    val cmakeLists = dir.resolve("CMakeLists.txt").toFile()
    // CMake prints a line break of the message text as a paragraph break (an empty line).
    assertEquals(listOf(CMakeMessage(MessageLevel.WARNING, cmakeLists, 3, "careful\n\nsecond line"),
                        CMakeMessage(MessageLevel.ERROR, cmakeLists, 4, "broken")),
                 collector.getMessages())
  }
}
