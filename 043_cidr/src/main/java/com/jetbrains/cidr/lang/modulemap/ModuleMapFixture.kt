/*
 * Builds module map files and header trees on disk, registers a resolve configuration that points
 * at them, and checks what the module map resolution finds. assertWalk and assertDependencies each
 * add a configuration, run their checks and remove it in a finally block, so a failed assertion
 * still unregisters it. The VirtualFile builders dir, file, link and moduleMap are for the
 * children lambdas of getModulesForFramework and getModulesForDirectory. Those lambdas get a fresh
 * temp dir and return the root to scan. Unlike assertWalk, the builders start no write action of
 * their own.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.CidrCodeInsightFixture
import com.jetbrains.cidr.CidrProjectFixture
import com.jetbrains.cidr.CidrTestDataFixture
import com.jetbrains.cidr.lang.fixtures.OCCodeInsightTestCase
import com.jetbrains.cidr.lang.modulemap.psi.ModuleMapFile
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapWalker
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework
import java.io.File
import junit.framework.TestCase

class ModuleMapFixture(
    private val myTestDataFixture: CidrTestDataFixture,
    private val myProjectFixture: CidrProjectFixture<*>,
    private val myCodeInsightFixture: CidrCodeInsightFixture?,
) {
    /**
     * Looked up on first use, not at construction, so the project fixture only has to supply the
     * project when a method first needs it.
     */
    private val project: Project by lazy { myProjectFixture.getProject() }

    fun configureModuleMap(text: String): ModuleMapFile {
        // Only works when a code insight fixture was passed; with null, the !! throws.
        return myCodeInsightFixture!!.configureByText(text, "module.modulemap") as ModuleMapFile
    }

    fun assertWalk(
        moduleMapText: String,
        moduleName: String,
        visitedModules: Set<String>,
        nonVisitedModules: Set<String> = emptySet(),
        filesContent: Map<String, String> = emptyMap(),
        recursive: Boolean = true,
        visitInferred: Boolean = true,
        visitExportedModules: Boolean = true,
    ) {
        // Each filesContent key becomes a child name directly under the temp dir, next to
        // module.modulemap.
        val fileRoot = WriteAction.compute<VirtualFile, Throwable> {
            myTestDataFixture.createTempDir().apply {
                createChildData(this, "module.modulemap")
                    .setBinaryContent(moduleMapText.toByteArray())
                for ((path, content) in filesContent) {
                    createChildData(this, path)
                        .setBinaryContent(content.toByteArray())
                }
            }
        }
        // The temp dir is the only headers search path, of system kind, so the walk can resolve
        // modules only from the files written above.
        val configuration = myProjectFixture.addResolveConfiguration("Modules") { model ->
            val searchPath = HeadersSearchPath(fileRoot.getPath(), true, HeadersSearchPath.Kind.SYSTEM)
            model.defaultCompilerSettings.setHeadersSearchPaths(listOf(searchPath))
        }
        try {
            // Collects qualified names; the callback fails the test as soon as add returns false,
            // so visiting one module twice is an error.
            val processedModules = HashSet<String>()
            var builder = ModuleMapWalker.buildModuleProcessor(project)
                .setConfiguration(configuration)
                .setModule(moduleName)
            // Each false flag narrows the walk by reassigning the builder with the returned one.
            if (!recursive) {
                builder = builder.notRecursive()
            }
            if (!visitInferred) {
                builder = builder.notVisitInferredModules()
            }
            if (!visitExportedModules) {
                builder = builder.notVisitExportedModules()
            }
            builder.process { module: ModuleMapSymbol ->
                OCCodeInsightTestCase.assertTrue("Same module is processed twice: ${module.qualifiedName}",
                           processedModules.add(module.qualifiedName))
                // Returning true lets processing go on to the next module.
                true
            }
            // Only containment is checked: with visitedModules {A} and processed {A, B} the test
            // passes unless B is listed in nonVisitedModules.
            OCCodeInsightTestCase.assertContainsElements(processedModules, visitedModules)
            OCCodeInsightTestCase.assertDoesntContain(processedModules, nonVisitedModules)
        } finally {
            // Runs even when an assertion fails, so neither the configuration nor the temp dir
            // carries over to the next test.
            myProjectFixture.removeResolveConfiguration(configuration)
            WriteAction.run<Throwable> { fileRoot.delete(this) }
        }
    }

    fun assertDependencies(vararg moduleAndDependencies: Pair<String, Array<String>>) {
        val moduleMapManager = ModuleMapManager.getInstance(project)
        // User include path at the project dir, so modules come from files already placed in the
        // project.
        val configuration = myProjectFixture.addResolveConfiguration("Test Dependencies Configuration") { model ->
            model.defaultCompilerSettings.setHeadersSearchPaths(
                listOf(HeadersSearchPath.userIncludes(myProjectFixture.getProjectDirPath()))
            )
        }
        try {
            val cache = moduleMapManager.cacheFor(configuration)
            for ((moduleName, dependencies) in moduleAndDependencies) {
                val module = cache.findModule(moduleName)
                OCCodeInsightTestCase.assertNotNull(module)
                for (dependencyName in dependencies) {
                    // Every listed dependency must also resolve by itself before the lists are
                    // compared.
                    OCCodeInsightTestCase.assertNotNull(cache.findModule(dependencyName))
                }
                val actualDependencies = module!!.getDependencies(configuration).map { it.qualifiedName }
                // Sorting ignores order but keeps duplicates: expected [B, A] matches actual [A,
                // B], while expected [A, A] does not match [A].
                OCCodeInsightTestCase.assertOrderedEquals(dependencies.sorted(), actualDependencies.sorted())
            }
        } finally {
            myProjectFixture.removeResolveConfiguration(configuration)
        }
    }

    fun VirtualFile.dir(name: String, children: (VirtualFile) -> Unit): VirtualFile {
        // The lambda receives the new directory to fill, and the directory is returned for further
        // nesting.
        return createChildDirectory(this@ModuleMapFixture, name).apply { children(this) }
    }

    fun VirtualFile.file(name: String, content: () -> String = { "" }): VirtualFile {
        return createChildData(this@ModuleMapFixture, name)
            .apply { setBinaryContent(content().trimIndent().toByteArray()) }
    }

    fun VirtualFile.link(name: String, target: VirtualFile) {
        // The symlink is made through java.io paths under this directory, not through a VFS call.
        myTestDataFixture.createSymlink(VfsUtil.virtualToIoFile(target), File(path, name))
    }

    fun VirtualFile.moduleMap(content: () -> String = { "" }): VirtualFile {
        return createChildData(this@ModuleMapFixture, "module.modulemap")
            .apply { setBinaryContent(content().trimIndent().toByteArray()) }
    }

    fun getModulesForFramework(
        configuration: OCResolveConfiguration? = null,
        children: (VirtualFile) -> VirtualFile,
    ): ModuleMapModules {
        // The lambda may return a nested directory, which then becomes the root instead of the
        // temp dir.
        val root = children(myTestDataFixture.createTempDir())
        return ModuleMapUtil.getDeclaredModules(RealFramework(project, root, null), configuration)
    }

    fun getModulesForDirectory(
        configuration: OCResolveConfiguration? = null,
        children: (VirtualFile) -> VirtualFile,
    ): ModuleMapModules {
        val root = children(myTestDataFixture.createTempDir())
        val includedRoot = IncludedHeadersRoot.create(project, root, false, HeadersSearchPath.Kind.SYSTEM)
        return ModuleMapUtil.getDeclaredModules(includedRoot, configuration)
    }

    companion object {
        fun ModuleMapModules.assertContains(
            moduleName: String,
        ): ModuleMapSymbol = getModule(moduleName).also { TestCase.assertNotNull(it) }!!

        fun ModuleMapModules.assertDoesntContain(
            moduleName: String,
        ) = TestCase.assertNull(getModule(moduleName))
    }
}
