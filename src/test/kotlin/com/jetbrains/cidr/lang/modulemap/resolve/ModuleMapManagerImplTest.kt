/*
 * Checks the module map manager against a real module.modulemap written into a temporary project.
 * The map declares a module Lib with a public header, a private header and a submodule Sub. The
 * tests read modules from the global cache and find the module a header belongs to. They tell
 * roots with and without a map apart, and list public headers for a set of allowed modules. Both
 * tests go through openProjectWithModuleMap, which must run before any root is built.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.jetbrains.cidr.lang.modulemap.AllowedModules
import com.jetbrains.cidr.lang.workspace.OCModuleMapConfigurations
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class ModuleMapManagerImplTest {
  /**
   * Loads the plugin descriptors, starts the application and opens the project. It then writes the
   * map and creates the three empty headers it names under include.
   */
  private fun openProjectWithModuleMap(dir: Path): Project {
    PluginDescriptorLoader.load(javaClass.classLoader)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val include = Files.createDirectories(dir.resolve("include"))
    Files.writeString(include.resolve("module.modulemap"), """
      module Lib {
        header "lib.h"
        private header "impl.h"
        module Sub { header "sub.h" }
      }
    """.trimIndent())
    listOf("lib.h", "impl.h", "sub.h").forEach { Files.createFile(include.resolve(it)) }
    return project
  }

  @Test
  fun `a root's module map gives its modules, and their headers lead back to them`(@TempDir dir: Path) {
    val project = openProjectWithModuleMap(dir)
    val include = dir.resolve("include")
    // A directory with no module.modulemap, used as a root that must yield no map.
    val empty = Files.createDirectories(dir.resolve("empty"))

    val manager = ModuleMapManager.getInstance(project)
    val root = includedRoot(project, include)
    val moduleMap = manager.globalCache.getModuleMap(root)!!
    // Modules come back with qualified names, the parent before its submodule.
    assertEquals(listOf("Lib", "Lib.Sub"), moduleMap.getModules().map { it.qualifiedName })
    assertEquals("Lib", manager.globalCache.getModules(root).getModule("Lib")?.qualifiedName)

    // The configuration answers only Project-returning methods; everything else returns null.
    val configuration = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCResolveConfiguration::class.java)) { _, m, _ ->
      if (m.returnType == Project::class.java) project else null
    } as OCResolveConfiguration
    val fs = LocalFileSystem.getInstance()
    // A header declared private still leads back to the module that declares it.
    assertEquals("Lib", manager.findModule(fs.findFileByNioFile(include.resolve("impl.h"))!!, configuration)?.qualifiedName)
    // sub.h belongs to the submodule, so the innermost module is returned rather than Lib.
    assertEquals("Lib.Sub", manager.findModule(fs.findFileByNioFile(include.resolve("sub.h"))!!, configuration)?.qualifiedName)

    val noMap = includedRoot(project, empty)
    assertTrue(manager.hasModuleMap(root))
    assertFalse(manager.hasModuleMap(noMap))
    assertNull(manager.globalCache.getModuleMap(noMap))
  }

  @Test
  fun `the public headers of a root are those of its allowed modules`(@TempDir dir: Path) {
    val project = openProjectWithModuleMap(dir)
    val root = includedRoot(project, dir.resolve("include"))
    val headers = mutableListOf<String>()
    // Only Lib.Sub is allowed, so Lib's own lib.h and impl.h are left out and only sub.h is passed
    // to the callback.
    OCModuleMapConfigurations.getInstance(project).providePublicHeadersForRoot(root, AllowedModules.SomeModules("Lib.Sub")) { headers += it.name }
    assertEquals(listOf("sub.h"), headers)
  }

  /**
   * Wraps a directory in a USER-kind included root; the pointer's disposable does nothing.
   */
  private fun includedRoot(project: Project, dir: Path): IncludedHeadersRoot {
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    val pointer = VirtualFilePointerManager.getInstance().create(file, Disposable {}, null)
    return IncludedHeadersRoot(project, pointer, HeadersSearchPath.Kind.USER)
  }
}
