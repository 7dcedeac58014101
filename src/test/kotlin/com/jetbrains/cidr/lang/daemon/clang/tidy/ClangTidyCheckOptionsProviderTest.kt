/*
 * Tests that the check options provider runs the configured external clang-tidy and reads the
 * string options from its dumped configuration. Both the map layout and the key/value list layout
 * are read. Each dump comes from a shell script that prints the given text and is installed as the
 * external clang-tidy path.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy

class ClangTidyCheckOptionsProviderTest {
  @Test
  fun `the string options the configured clang-tidy dumps are offered, in either layout`(@TempDir dir: File) {
    startApplication(emptyList())
    val settings = ClangTidySettings.getInstance()!!
    // A Project proxy that answers null to every call.
    val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project
    fun optionsDumpedAs(config: String): List<Pair<String, String>> {
      // The quoted heredoc delimiter makes the shell print the config text verbatim, with no
      // expansion of $ or backslashes; the script needs /bin/sh.
      val tool = File(dir, "clang-tidy").apply { writeText("#!/bin/sh\ncat <<'EOF'\n$config\nEOF\n"); setExecutable(true) }
      settings.externalClangTidyPath = tool.path
      return ClangTidyCheckOptionsProvider(project).getAvailableOptions(EmptyProgressIndicator()).map { it.optionName to it.optionValue }
    }
    settings.useExternalClangTidy = true
    try {
      // An unquoted number is read as a number, not a string, and is dropped.
      assertEquals(listOf("a.X" to "1", "b.Y" to "lower"), optionsDumpedAs("CheckOptions:\n  a.X: '1'\n  b.Y: lower\n  c.Z: 3"))
      // In the list layout, an entry that is a plain string rather than a key/value pair is
      // skipped.
      assertEquals(listOf("a.X" to "1"), optionsDumpedAs("CheckOptions:\n  - key: a.X\n    value: '1'\n  - plain"))
    }
    finally {
      // Restores the global clang-tidy settings, which outlive this test.
      settings.useExternalClangTidy = false
      settings.externalClangTidyPath = null
    }
  }
}
