/*
 * Exercises the `buildAppcodeCache` application starter and the pieces its tasks use. Starter
 * tests load plugin descriptors so the command can be found by name. They then call `premain`,
 * `startApplication` and `main` in that order with one argument list: command name, input folder,
 * output folder and task. `bundle` writes a minimal Xcode project bundle for the module task. The
 * module task test captures standard output and SEVERE log records, and its `finally` block
 * restores both and clears a global setting. The last two tests call cache building and platform
 * lookup directly on a project opened with `ProjectUtil`.
 */
package com.jetbrains.swift

import com.intellij.ide.impl.ProjectUtil
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.findAppStarter
import com.intellij.idea.startApplication
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.xcode.settings.XCUnloadedResolveContextsSettings
import com.jetbrains.swift.codeinsight.resolve.cached.SwiftCachedResolveSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class AppCodeCacheBuilderTest {
  @Test
  fun `the registered buildAppcodeCache command parses its task and writes the cache info into the output folder`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    // `!!` fails the test if no starter is registered under this name.
    val starter = findAppStarter("buildAppcodeCache")!!
    // An empty projects folder, enough for the `cache-info` task.
    val projects = dir.resolve("projects").toFile().apply { mkdirs() }
    val out = dir.resolve("out").toFile()

    val info = arrayOf("buildAppcodeCache", projects.path, out.path, "cache-info")
    // `premain` runs before the application starts and `main` after it.
    starter.premain(info.toList())
    startApplication(info.toList())
    starter.main(info)
    // The `cache-info` task writes the serializer version as plain text.
    assertEquals(SwiftCachedResolveSerializer.VERSION.toString(), File(out, "resolve_serializer_version.txt").readText())
  }

  /** An Xcode project bundle [name].xcodeproj in [dir] with one target of that name (of the product type) and a Debug configuration. */
  private fun bundle(dir: Path, name: String, type: String = "tool"): Path = Files.createDirectories(dir.resolve("$name.xcodeproj")).also {
    // Root object `R1` has configuration list `L1` with `SDKROOT = macosx`, and target `T1` has
    // list `L2`; both lists hold only `Debug`. `${'$'}` produces a literal dollar sign in the
    // header line, and `trimIndent` removes the common indentation.
    Files.writeString(it.resolve("project.pbxproj"), """
      // !${'$'}*UTF8*${'$'}!
      { archiveVersion = 1; objectVersion = 46; rootObject = R1; objects = {
        G0 = {isa = PBXGroup; children = ( ); sourceTree = "<group>"; };
        T1 = {isa = PBXNativeTarget; buildConfigurationList = L2; buildPhases = ( ); name = $name; productType = "com.apple.product-type.$type"; };
        C1 = {isa = XCBuildConfiguration; buildSettings = { SDKROOT = macosx; }; name = Debug; };
        C2 = {isa = XCBuildConfiguration; buildSettings = { }; name = Debug; };
        L1 = {isa = XCConfigurationList; buildConfigurations = ( C1, ); defaultConfigurationName = Debug; };
        L2 = {isa = XCConfigurationList; buildConfigurations = ( C2, ); defaultConfigurationName = Debug; };
        R1 = {isa = PBXProject; buildConfigurationList = L1; compatibilityVersion = "Xcode 3.2"; mainGroup = G0; targets = ( T1, ); };
      }; }
    """.trimIndent())
  }

  @Test
  fun `the module task opens each project as the host does and lists its configurations`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    // Two bundles side by side, so the task opens two projects from one folder.
    bundle(dir, "osXProject")
    bundle(dir, "iOSProject")
    val args = arrayOf("buildAppcodeCache", dir.toString(), dir.resolve("out").toString(), "module")
    val starter = findAppStarter("buildAppcodeCache")!!
    val out = System.out
    val printed = ByteArrayOutputStream()
    // Autoflushing stream, so everything printed is in `printed` when the task returns.
    System.setOut(PrintStream(printed, true))
    // each project's language model is synchronized off the UI thread, where the command runs
    val errors = java.util.Collections.synchronizedList(mutableListOf<String>())
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) errors.add(record.message) }
      override fun flush() = Unit
      override fun close() = Unit
    }
    // Added to the root logger so records from loggers that propagate to it are caught.
    Logger.getLogger("").addHandler(handler)
    // `finally` restores output and logging even when the starter throws.
    try {
      starter.premain(args.toList())
      startApplication(args.toList())
      starter.main(args)
    }
    finally {
      Logger.getLogger("").removeHandler(handler)
      System.setOut(out)
      // the cache builder puts its resolve settings in force for the rest of the application's life: not for the next tests
      XCUnloadedResolveContextsSettings.overrideSettings = null
    }
    // Lines of the form `  OCResolveConfiguration: <project> | <configuration>`, kept in printed
    // order.
    val configurations = printed.toString().lines().filter { it.startsWith("  OCResolveConfiguration: ") }.map { it.substringAfter(": ") }
    assertEquals(listOf("iOSProject | Debug", "osXProject | Debug"), configurations)
    // Only SEVERE messages mentioning the UI thread fail the test.
    assertEquals(emptyList<String>(), errors.filter { "UI thread" in it })
  }

  @Test
  fun `the module task builds the caches of a project with a static library`(@TempDir dir: Path) {
    startApplication(emptyList())
    val out = dir.resolve("out").toFile()
    // A bundle whose target has product type `library.static`; `!!` fails if the project cannot be
    // opened.
    BuildModuleCache.buildCache(out, ProjectUtil.openOrImport(bundle(dir, "osXProject", "library.static"))!!)
    // The caches go into a `swift_modules` folder under the output folder.
    assertTrue(File(out, "swift_modules").isDirectory)
  }

  @Test
  fun `the module task's platforms follow the name of each project it opens, which is the name without the extension`(@TempDir dir: Path) {
    startApplication(emptyList())
    // opened as the cache builder opens each *.xcodeproj of its folder
    fun platforms(name: String) = AppCodeModuleMapApplePlatformType.getPlatformsByProjectName(
      ProjectUtil.openOrImport(bundle(dir.resolve(name), name))!!.name).map { it.name }.toSet()

    assertEquals(setOf("MACOS"), platforms("osXProject"))
    assertEquals(setOf("IOS", "IOS_SIMULATOR"), platforms("iOSProject"))
    // A name with no known platform throws, with the name in the message.
    assertEquals("Unknown project name Demo", assertThrows<RuntimeException> { platforms("Demo") }.message)
  }
}
