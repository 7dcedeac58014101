/*
 * Checks how an external language configuration resolves its compiler kind. A known kind given to
 * it is returned as it is, and an unknown kind stays unknown. The project is built directly rather
 * than opened, and the language kind is a minimal anonymous object.
 */
package com.jetbrains.cidr.external.system.model.impl

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.openapi.project.impl.ProjectImpl
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.nio.file.Path

class ExternalLanguageConfigurationImplTest {
  private val project = ProjectImpl(Path.of("demo"), PluginDescriptorLoader.loaded())
  private val language = object : OCLanguageKind {
    override fun getDisplayName() = "C"
    override fun getDefaultSourceExtension() = "c"
  }
  private val gcc: OCCompilerKind = GCCCompilerKind

  @Test
  fun `an explicit compiler kind wins and an unknown one without executable stays unknown`() {
    val explicit = ExternalLanguageConfigurationImpl(language, gcc, null, listOf("-O2"))
    // assertSame requires the very kind object that was passed in, not just an equal one.
    assertSame(gcc, explicit.resolveCompiler(project, CidrToolEnvironment()))

    val unset = ExternalLanguageConfigurationImpl(language, UnknownCompilerKind, null, emptyList())
    // With UnknownCompilerKind given and null in the third argument, the same unknown kind object
    // comes back.
    assertSame(UnknownCompilerKind, unset.resolveCompiler(project, CidrToolEnvironment()))
  }
}
