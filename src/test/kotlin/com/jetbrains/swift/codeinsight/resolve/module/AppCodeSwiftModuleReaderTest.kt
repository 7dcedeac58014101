/*
 * Checks which sets of read options AppCodeSwiftModuleReader hands to SourceKit when it reads a
 * module. A Reader subclass replaces invokeReadingAndWait with a lookup in a fixed answer map and
 * records each option set it is asked with, so the test can assert the order of the reads. A
 * module without SDK information is expected to be read once with CUSTOM. An SDK module whose
 * first read gives blank text is expected to be read again with SDK and CUSTOM, and that second
 * result is returned.
 */
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.idea.startApplication
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.SwiftSourceKitCompileArgumentsCollector.ModuleReadOption
import com.jetbrains.swift.SwiftSourceKitCompileArgumentsCollector.ModuleReadOption.CUSTOM
import com.jetbrains.swift.SwiftSourceKitCompileArgumentsCollector.ModuleReadOption.SDK
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.util.EnumSet

class AppCodeSwiftModuleReaderTest {
  /**
   * Only equals is answered, by identity; every other call returns null.
   */
  private val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { proxy, method, args ->
    if (method.name == "equals") proxy === args[0] else null
  } as OCResolveConfiguration

  /** The reader with SourceKit's answers given per set of read options. */
  private inner class Reader(private val answers: Map<Set<ModuleReadOption>, SwiftModuleContent>) : AppCodeSwiftModuleReader() {
    /**
     * Holds the option sets in the order of the calls.
     */
    val asked = ArrayList<Set<ModuleReadOption>>()

    override fun invokeReadingAndWait(configuration: OCResolveConfiguration, moduleInfo: ModuleInfo,
                                      options: EnumSet<ModuleReadOption>): SwiftModuleContent? {
      // toSet copies the options, so a later change to the passed EnumSet cannot alter the record.
      asked.add(options.toSet())
      // A set with no entry in the map gives null, that is, no content.
      return answers[options.toSet()]
    }

    /**
     * Always reads with the one proxy configuration above.
     */
    fun read(moduleInfo: ModuleInfo) = doReadModule(configuration, moduleInfo)
  }

  @Test
  fun `workspace modules are read as custom, an SDK module read empty is read again with custom paths`() {
    startApplication(emptyList())
    val workspace = Reader(mapOf(setOf(CUSTOM) to SwiftModuleContentImpl("struct A {}", listOf("Core"))))
    val content = workspace.read(ModuleInfo("Swift"))!!
    assertEquals(listOf(setOf(CUSTOM)), workspace.asked)
    assertTrue(content.isCustom)
    assertEquals("struct A {}", content.text)
    assertEquals(listOf("Core"), content.groups)

    val sdkInfo = SdkInfo("macosx", "macOS", "arm64", "/sdk", Version(14, 0, 0), null, "arm64-apple-macos")
    // The SDK-only answer is a single space, which is expected to count as empty and to cause the
    // second read with SDK and CUSTOM.
    val sdk = Reader(mapOf(setOf(SDK) to SwiftModuleContentImpl(" "), setOf(SDK, CUSTOM) to SwiftModuleContentImpl("class B {}")))
    val reread = sdk.read(ModuleInfo("Swift", sdkInfo))!!
    assertEquals(listOf(setOf(SDK), setOf(SDK, CUSTOM)), sdk.asked)
    assertTrue(reread.isCustom)
    assertEquals("class B {}", reread.text)
  }
}
