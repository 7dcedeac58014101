/*
 * Test helper that writes module maps and header trees to disk, registers temporary resolve
 * configurations and checks how modules are found, walked and linked by dependencies. assertWalk
 * writes files in a write action, adds a configuration with that directory as a system search
 * path, walks from one module collecting names, then undoes both in a finally block. The
 * VirtualFile builder extensions are meant for the children lambdas of getModulesForFramework and
 * getModulesForDirectory, which wrap the returned root and read its declared modules. Companion
 * helpers check modules by dotted string name.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.UsefulTestCase
import com.jetbrains.cidr.CidrCodeInsightFixture
import com.jetbrains.cidr.CidrProjectFixture
import com.jetbrains.cidr.CidrTestDataFixture
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapWalker
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMap
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework
import java.io.File

class ModuleMapFixture(
  private val myTestDataFixture: CidrTestDataFixture,
  private val myProjectFixture: CidrProjectFixture<*>,
  private val myCodeInsightFixture: CidrCodeInsightFixture?
) {
  /**
   * Read from the project fixture on first use rather than at construction.
   */
  private val project: Project by lazy { myProjectFixture.project }

  fun configureModuleMap(text: String): ModuleMapFile {
    // Needs a code insight fixture; when constructed with null this throws. The cast assumes the
    // text is configured as a module map file.
    return myCodeInsightFixture!!.configureByText(text, "module.modulemap") as ModuleMapFile
  }

  fun assertWalk(
    moduleMapText: String,
    moduleName: QualifiedName,
    visitedModules: Set<String>,
    nonVisitedModules: Set<String> = emptySet(),
    filesContent: Map<String, String> = emptyMap(),
    recursive: Boolean = true,
    visitInferred: Boolean = true,
    visitExportedModules: Boolean = true,
    replaceDependenciesWithTopLevel: Boolean = false
  ) {
    // VFS changes are made inside a write action; the new directory is returned as the search
    // root.
    val fileRoot = WriteAction.compute<VirtualFile, RuntimeException> {
      val dir = myTestDataFixture.createTempDir()
      dir.createChildData(dir, "module.modulemap").setBinaryContent(moduleMapText.toByteArray())
      // Extra files are created as direct children of the temp directory, beside module.modulemap.
      filesContent.forEach { (path, content) ->
        dir.createChildData(dir, path).setBinaryContent(content.toByteArray())
      }
      dir
    }

    // A system search path at the temp directory lets the walker discover module.modulemap there.
    val conf = myProjectFixture.addResolveConfiguration("Modules") {
      it.defaultCompilerSettings.headersSearchPaths =
        listOf(HeadersSearchPath.includes(fileRoot.path, HeadersSearchPath.Kind.SYSTEM))
    }
    try {
      val visitedModuleNames = mutableSetOf<QualifiedName>()

      // The callback runs for each visited module; a set keeps repeated visits counted once.
      ModuleMapWalker(
        conf, recursive, visitInferred, visitExportedModules, replaceDependenciesWithTopLevel,
        { module -> visitedModuleNames.add(module.moduleName) }
      ).walk(moduleName)

      // Only containment is checked, so extra visits pass unless listed in nonVisitedModules:
      // visiting {A, A.B} with visitedModules {A} succeeds.
      UsefulTestCase.assertContainsElements(visitedModuleNames, visitedModules.map { QualifiedName.asQualifiedName(it) })
      UsefulTestCase.assertDoesntContain(visitedModuleNames, nonVisitedModules.map { QualifiedName.asQualifiedName(it) })
    }
    finally {
      // Cleanup runs even when an assertion fails, so later tests see neither the configuration
      // nor the files.
      myProjectFixture.removeResolveConfiguration(conf)
      WriteAction.run<RuntimeException> { fileRoot.delete(this) }
    }
  }

  fun assertDependencies(vararg moduleAndDependencies: Pair<QualifiedName, Array<QualifiedName>>) {
    val manager = ModuleMapManager.getInstance(project)

    // Resolve configuration with the project directory as a user include path
    val conf = myProjectFixture.addResolveConfiguration("Test Dependencies Configuration") {
      it.defaultCompilerSettings.headersSearchPaths = listOf(HeadersSearchPath.userIncludes(myProjectFixture.projectDirPath))
    }

    try {
      val cache = manager.cacheFor(conf)
      for ((moduleName, dependencies) in moduleAndDependencies) {
        val module = cache.findModule(moduleName)
        UsefulTestCase.assertNotNull(module)
        // Each expected dependency must itself be found in the cache before lists are compared.
        dependencies.forEach { UsefulTestCase.assertNotNull(cache.findModule(it)) }

        val actualDependencies = module!!.getDependencies(conf).map { it.moduleName }
        // Sorting both sides ignores order but keeps duplicates: expected [A] against actual [A,
        // A] fails.
        UsefulTestCase.assertOrderedEquals(dependencies.sorted(), actualDependencies.sorted())
      }
    }
    finally {
      myProjectFixture.removeResolveConfiguration(conf)
    }
  }

  fun VirtualFile.dir(name: String, children: VirtualFile.() -> Unit): VirtualFile {
    // also(children) runs the builder with the new directory as receiver and returns that
    // directory, so calls nest into a tree.
    return createChildDirectory(this@ModuleMapFixture, name).also(children)
  }

  fun VirtualFile.file(name: String, content: () -> String = { "" }): VirtualFile {
    // trimIndent lets indented raw strings be written inline; the default content is empty.
    return createChildData(this@ModuleMapFixture, name)
      .also { it.setBinaryContent(content().trimIndent().toByteArray()) }
  }

  fun VirtualFile.link(name: String, target: VirtualFile) {
    // The link is made on the real file system under this directory's path.
    myTestDataFixture.createSymlink(VfsUtil.virtualToIoFile(target), File(this.path, name))
  }

  fun VirtualFile.moduleMap(name: String = "module.modulemap", content: () -> String = { "" }): VirtualFile {
    return this.createModuleMapFile(content(), name)
  }

  fun getModulesForFramework(
    configuration: OCResolveConfiguration? = null,
    children: VirtualFile.() -> VirtualFile
  ): ModuleMap {
    // The builder's return value, not the temp directory itself, becomes the framework root.
    val root = myTestDataFixture.createTempDir()
      .children()
    val realFramework = RealFramework(project, root, null)
    // Fails with a NullPointerException when no modules are declared.
    return ModuleMapUtil.getDeclaredModules(realFramework, configuration)!!
  }

  fun getModulesForDirectory(
    configuration: OCResolveConfiguration? = null,
    children: VirtualFile.() -> VirtualFile
  ): ModuleMap {
    // The returned root is wrapped as a system header root before its modules are read.
    return myTestDataFixture.createTempDir()
      .children()
      .let { IncludedHeadersRoot.create(project, it, false, false, HeadersSearchPath.Kind.SYSTEM) }
      .let { ModuleMapUtil.getDeclaredModules(it, configuration)!! }
  }

  companion object {
    /**
     * Returns the non-null module so callers can chain further checks.
     */
    fun ModuleMap.assertContains(moduleName: String): ModuleMapSymbol {
      val module = this.getModule(moduleName)
      UsefulTestCase.assertNotNull(module)
      return module!!
    }

    fun ModuleMap.assertDoesntContain(moduleName: String) {
      UsefulTestCase.assertNull(this.getModule(moduleName))
    }

    /**
     * Content is trimIndent-ed; the receiver directory is passed as requestor.
     */
    fun VirtualFile.createModuleMapFile(content: String, name: String = "module.modulemap"): VirtualFile {
      return createChildData(this, name).also { it.setBinaryContent(content.trimIndent().toByteArray()) }
    }

    fun ModuleMap.getModule(name: String): ModuleMapSymbol? {
      // A dotted string such as "A.B" is turned into a qualified name before lookup.
      return getModule(QualifiedName.asQualifiedName(name))
    }
  }
}
