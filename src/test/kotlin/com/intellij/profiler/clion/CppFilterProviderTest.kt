/*
 * Drives the profiler settings page and checks that the patterns it applies reach a separately
 * created `CppFilterProvider`, so the patterns travel through application state. The provider
 * renders native calls as their function name without the argument list. A second test asks the
 * local attach provider for its profilers on Linux.
 */
package com.intellij.profiler.clion

import com.intellij.execution.process.ProcessInfo
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.profiler.clion.perf.PerfAttachProfiler
import com.intellij.profiler.model.NativeCall
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JTextArea

class CppFilterProviderTest {
  /**
   * Depth-first list of a component and all of its descendants, used to find the page's text
   * areas.
   */
  private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

  @Test
  fun `patterns applied on the profiler page filter native calls by their function without arguments`() {
    startApplication(emptyList())
    val provider = CppFilterProvider()
    val page = ProfilerConfigurable()
    // The last text area on the page is taken as the pattern field.
    val area = all(page.createComponent()).filterIsInstance<JTextArea>().last()
    // Blank lines are dropped and surrounding spaces trimmed, so exactly two patterns remain.
    area.text = "std::.*\n\n  boost::.* "
    page.apply()
    assertEquals(listOf("std::.*", "boost::.*"), provider.patterns.map { it.pattern() })
    area.text = ""
    page.apply()
    assertEquals(emptyList<Any>(), provider.patterns)

    val call = NativeCall("libapp.so", "ns::Foo::run(int, char const*) const")
    assertEquals("ns::Foo::run", provider.toString(call))
    // A DTrace call wrapping the same native call renders identically.
    assertEquals("ns::Foo::run", provider.toString(DTraceNavigatableNativeCall(call)))
  }

  @Test
  fun `a local process is offered perf on Linux`(@TempDir dir: Path) {
    // Off Linux the test returns early and passes without checking anything.
    if (!SystemInfo.isLinux) return
    startApplication(emptyList())
    val provider = CLionLocalAttachProfilerProvider()
    val process = ProcessInfo(42, "/bin/app", "app")
    val profilers = provider.getAvailableProfilers(ProjectImpl(dir, PluginDescriptorLoader.loaded()), process, UserDataHolderBase())
    assertEquals(process, (profilers.single() as PerfAttachProfiler).process)
    assertEquals("Profile", provider.getPresentationGroup().groupName)
  }
}
