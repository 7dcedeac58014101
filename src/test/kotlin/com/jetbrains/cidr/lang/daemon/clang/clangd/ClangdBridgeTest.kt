/*
 * Checks how ClangdBridge decides by extension whether a file is a source file, using a project
 * proxy that answers every call with null.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

class ClangdBridgeTest {
  @Test
  fun `without a registered bridge a source is told by the default extension pairs, in any case`() {
    val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project
    val names = listOf("a.CPP", "b.c", "c.h", "notes.txt", "Makefile")
    // a.CPP counts as a source, so the extension match ignores case; a header, another extension
    // and a name without an extension do not count.
    assertEquals(listOf(true, true, false, false, false), names.map { ClangdBridge.isSourceFile(project, LightVirtualFile(it, null, "")) })
  }
}
