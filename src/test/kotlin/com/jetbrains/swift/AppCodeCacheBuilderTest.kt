package com.jetbrains.swift

import com.intellij.ide.impl.ProjectUtil
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.findAppStarter
import com.intellij.idea.startApplication
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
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

  @Test
  fun `the module task's platforms follow the name of each project it opens, which is the name without the extension`(@TempDir dir: Path) {
    startApplication(emptyList())
    // opened as the cache builder opens each *.xcodeproj of its folder
    fun platforms(bundle: String) = AppCodeModuleMapApplePlatformType.getPlatformsByProjectName(
      ProjectUtil.openOrImport(Files.createDirectories(dir.resolve(bundle)))!!.name).map { it.name }.toSet()

    assertEquals(setOf("MACOS"), platforms("osXProject.xcodeproj"))
    assertEquals(setOf("IOS", "IOS_SIMULATOR"), platforms("iOSProject.xcodeproj"))
    assertEquals("Unknown project name Demo", assertThrows<RuntimeException> { platforms("Demo.xcodeproj") }.message)
  }
}
