package com.jetbrains.swift

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.findAppStarter
import com.intellij.idea.startApplication
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class AppCodeCacheBuilderTest {
  @Test
  fun `the registered buildAppcodeCache command parses its task and writes the cache info into the output folder`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    val starter = findAppStarter("buildAppcodeCache")!!
    val projects = dir.resolve("projects").toFile().apply { mkdirs() }
    val out = dir.resolve("out").toFile()

    val info = arrayOf("buildAppcodeCache", projects.path, out.path, "cache-info")
    starter.premain(info.toList())
    startApplication(info.toList())
    starter.main(info)
    assertEquals(SwiftCachedResolveSerializer.VERSION.toString(), File(out, "resolve_serializer_version.txt").readText())
  }
}
