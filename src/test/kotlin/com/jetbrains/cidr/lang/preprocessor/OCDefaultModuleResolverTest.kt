/*
 * Checks that OCDefaultModuleResolver, asked for module Lib, reports the headers of Lib and of its
 * implicit submodule Sub but not those of the explicit submodule Extra. The test loads plugins,
 * starts the application and opens a project in a temporary directory. It then writes a module map
 * with three empty headers and builds a proxied OCResolveConfiguration whose only header search
 * root is that include directory. A registered resolve-root provider maps main.m to this
 * configuration, and an inclusion context is built for it. The global allowed-module setting is
 * widened for the checks and restored afterwards.
 */
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class OCDefaultModuleResolverTest {
  @Test
  fun `an imported module gives its headers and those of its implicit submodules, not of explicit ones`(@TempDir dir: Path) {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val include = Files.createDirectories(dir.resolve("include"))
    Files.writeString(include.resolve("module.modulemap"), """
      module Lib {
        header "lib.h"
        module Sub { header "sub.h" }
        explicit module Extra { header "extra.h" }
      }
    """.trimIndent())
    // Empty files are enough because only the header names are compared, never their contents.
    listOf("lib.h", "sub.h", "extra.h").forEach { Files.createFile(include.resolve(it)) }
    val fs = LocalFileSystem.getInstance()
    // The pointer's parent Disposable is an empty lambda, so nothing releases it during the test.
    // The root is a USER search path over the directory that holds module.modulemap.
    val root = IncludedHeadersRoot(project, VirtualFilePointerManager.getInstance().create(fs.findFileByNioFile(include)!!, Disposable {}, null),
                                   HeadersSearchPath.Kind.USER)
    // Methods not listed here answer null, or false for primitive booleans through the proxy
    // helper. putUserDataIfAbsent hands back the offered value without storing it, so every cached
    // lookup on the configuration is computed again.
    val configuration = proxy<OCResolveConfiguration> { name, args ->
      when (name) {
        "getProject" -> project
        "getHeaderSearchRoots" -> listOf(OCResolveConfiguration.HeaderSearchRootEntry { root })
        "putUserDataIfAbsent" -> args[1]
        else -> null
      }
    }
    val source = fs.findFileByNioFile(Files.writeString(dir.resolve("main.m"), "@import Lib;"))!!
    // Only main.m is mapped to the configuration as Objective-C; the provider returns null for any
    // other file.
    ExtensionsAreaImpl.getInstance().registerExtension("cidr.lang.ocResolveRootAndConfigurationProvider", object : OCResolveRootAndConfigurationProvider {
      override fun infer(file: VirtualFile, project: Project) =
        if (file == source) OCResolveRootAndConfiguration(configuration, CLanguageKind.OBJ_C, file) else null
    })
    // The PSI file answers only its project and virtual file; every other call gets null, or false
    // where a boolean is expected.
    val psiFile = proxy<PsiFile> { name, _ -> if (name == "getProject") project else if (name == "getVirtualFile") source else null }
    val context = OCInclusionContext.sourceParsingContext(configuration, CLanguageKind.OBJ_C, psiFile)
    val resolver: OCModuleResolver = OCDefaultModuleResolver()

    // The setting is global, so it is saved here and put back in finally. That keeps later tests
    // from seeing AllModules.
    val saved = AllowedModules.allowedModules
    AllowedModules.allowedModules = AllowedModules.AllModules
    try {
      val headers = mutableListOf<String>()
      // The processor records each header name and returns true so the walk goes on. The result is
      // compared as a set, so order and repeats do not matter. Sub is implicit and is expected;
      // Extra is explicit and must not appear.
      resolver.processHeaders(context, QualifiedName.asQualifiedName("Lib")) { headers += it.name; true }
      assertEquals(setOf("lib.h", "sub.h"), headers.toSet())
      // the processor's false ends the walk and is the answer
      assertFalse(resolver.processHeaders(context, QualifiedName.asQualifiedName("Lib")) { false })
    }
    finally {
      AllowedModules.allowedModules = saved
    }
  }

  /**
   * Identity answers for hashCode, equals and toString let a proxy equal only itself. An unhandled
   * method returning a primitive boolean gets false, because a null result for a primitive return
   * type makes the proxy call throw.
   */
  private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { self, m, args ->
      when (m.name) {
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === args[0]
        "toString" -> T::class.java.simpleName
        else -> answer(m.name, args ?: emptyArray()) ?: if (m.returnType == Boolean::class.javaPrimitiveType) false else null
      }
    } as T
}
