/*
 * Builds the compiler switches for one Xcode resolve configuration, language kind and optional
 * source file. getCompilerSwitches picks a Swift or Clang switch builder and adds switches in a
 * fixed order: build-setting switches, a Mac Catalyst target triple, the first precompiled header
 * as a force include, XCFramework search paths, one pass of processRoot per configuration header
 * root, then the configuration search paths. For project headers and local frameworks, processRoot
 * asks getHeaderMapPath for a header map file path. That path is looked up in, or registered with,
 * the GeneratedHeaderMapsState passed in by the caller. The caller must hold read access.
 */
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.hmap.OCHeaderMap
import com.jetbrains.cidr.lang.hmap.OCMutableHeaderMap
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.GCCSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFrameworksRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.FrameworksSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeaderMapRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRootFactory
import com.jetbrains.cidr.lang.workspace.headerRoots.IncludedHeadersRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework
import com.jetbrains.cidr.xcode.XcodeClang
import com.jetbrains.cidr.xcode.frameworks.LocalFramework
import com.jetbrains.cidr.xcode.frameworks.ProjectHeadersRoot
import com.jetbrains.cidr.xcode.frameworks.XCFramework
import com.jetbrains.swift.compiler.SourceKitSwitchBuilder
import com.jetbrains.swift.lang.compiler.SwiftCompilerKind
import com.jetbrains.swift.languageKind.SwiftLanguageKind
import org.jetbrains.annotations.NonNls
import java.io.File

class XcodeCompilerSettings(private val resolveConfiguration: XCResolveConfiguration,
                            private val languageKind: OCLanguageKind,
                            private val file: VirtualFile?) {

    /**
     * Fixed at construction: Swift for SwiftLanguageKind, Clang for every other language kind.
     */
    val compilerKind: OCCompilerKind = if (languageKind == SwiftLanguageKind) SwiftCompilerKind else ClangCompilerKind

    /**
     * Recomputed on each access from the container file of the build configuration.
     */
    val compilerWorkingDir: File? get() {
        val buildConfiguration = resolveConfiguration.buildConfiguration
        val file = buildConfiguration.file
        val containerBaseDir = file.containerBaseDir
        return containerBaseDir
    }

    /**
     * Returns the clang path whatever the language kind, or null when XcodeClang reports no path.
     */
    val compilerExecutable: File? get() {
        val clangPath = XcodeClang.getClangPath()
        if (clangPath == null) return null
        return File(clangPath)
    }

    /**
     * Without a file there is nothing file-specific to check, so the result is false.
     */
    val hasFileSpecificSettings: Boolean get() {
        if (file != null) {
            return resolveConfiguration.buildSettings.sourceFileHasCustomCompilerSwitches(file)
        }
        return false
    }

    fun getCompilerSwitches(xcFrameworks: Map<XCResolveConfiguration, List<XCFramework>>,
                            createdHeaderMaps: XcodeMetaDataOCWorkspaceSynchronizer.GeneratedHeaderMapsState): CidrCompilerSwitches {
        ApplicationManager.getApplication().assertReadAccessAllowed()

        // Chosen by the same test as compilerKind, so Swift files get SourceKit-style switches and
        // all others get GCC-style ones.
        val switchBuilder = if (languageKind == SwiftLanguageKind) SourceKitSwitchBuilder() else GCCSwitchBuilder(com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder());

        val buildSettings = resolveConfiguration.buildSettings
        // These switches go in first; everything below is added after them. A null file gives the
        // configuration-wide switches.
        val buildCompilerSwitchesFor = buildSettings.buildCompilerSwitchesFor(languageKind, file)
        switchBuilder.withSwitches(buildCompilerSwitchesFor);
        val baseSdk = buildSettings.baseSdk
        if (baseSdk != null && baseSdk.isMacCatalyst) {
            // With no product architectures this falls back to x86_64. For example, architectures
            // [arm64], an OS version setting of "ios14.0" and a suffix of "-macabi" give "-target
            // arm64-apple-ios14.0-macabi".
            val architecture = buildSettings.productArchitectures.lastOrNull() ?: "x86_64"

            val iOSVersion = buildSettings.llvmTargetTripleOsVersion
            val suffix = buildSettings.llvmTargetTripleSuffix
            switchBuilder.withSwitches(listOf("-target", "${architecture}-apple-${iOSVersion}${suffix}"))
        }

        // Only the first precompiled header is used; its VFS URL is turned into a file-system path
        // for the force include.
        resolveConfiguration.precompiledHeaders.firstOrNull()?.let { pch ->
            switchBuilder.withForceInclude(VfsUtilCore.urlToPath(pch.url))
        }

        val buildConfiguration = resolveConfiguration
        val project = buildConfiguration.project
        val xcodeMetaData = XcodeMetaData.getInstance(project)
        // A configuration with no entry in the map contributes no XCFramework paths.
        xcFrameworks[buildConfiguration]?.forEach { xcFramework ->
            processXCFramework(switchBuilder, project, xcFramework)
        }

        val roots = xcodeMetaData.getConfigurationRoots(buildConfiguration)
        roots.allRoots.forEach { root ->
            processRoot(switchBuilder, root, createdHeaderMaps)
        }

        // System search paths come last, after every root from getConfigurationRoots.
        for (systemRootPath in xcodeMetaData.getConfigurationSearchPaths(buildConfiguration)) {
            switchBuilder.withHeaderSearchPath(systemRootPath);
        }
        return switchBuilder.build();
    }

    /**
     * Resolves the XCFramework to the framework that matches the current build settings, and skips
     * it when none matches. It then adds the directory that contains the framework bundle, since a
     * framework search path names the parent folder rather than the bundle itself.
     */
    private fun processXCFramework(switchBuilder: CompilerSpecificSwitchBuilder,
                                   project: Project,
                                   xcFramework: XCFramework) {
        // Throws if the running operation was cancelled, so a long list of frameworks or roots can
        // stop early.
        ProgressManager.checkCanceled()
        val buildSettings = resolveConfiguration.buildSettings
        val framework = xcFramework.findRealFramework(project, buildSettings) ?: return
        val parent = framework.virtualFile.parent
        switchBuilder.withFrameworkSearchPath(VfsUtilCore.urlToPath(parent.url))
    }

    /**
     * Dispatches on the root's type: ExplicitFrameworksRoot recurses into its frameworks and
     * RealFramework adds nothing. Any type not listed throws IllegalArgumentException, so a new
     * root type must be handled here.
     */
    private fun processRoot(switchBuilder: CompilerSpecificSwitchBuilder,
                            root: HeadersSearchRoot,
                            createdHeaderMaps: XcodeMetaDataOCWorkspaceSynchronizer.GeneratedHeaderMapsState) {
        ProgressManager.checkCanceled()

        when (root) {
            is HeaderMapRoot -> {
                // The !! requires the factory to turn every header map root into a search path; a
                // null here throws.
                switchBuilder.withHeaderSearchPath(HeadersSearchRootFactory.fromSearchRoot(root)!!)
            }
            is FrameworksSearchRoot -> {
                switchBuilder.withFrameworkSearchPath(VfsUtilCore.urlToPath(root.url))
            }
            is IncludedHeadersRoot -> {
                switchBuilder.withHeaderSearchPath(HeadersSearchRootFactory.fromSearchRoot(root)!!)
            }
            is ProjectHeadersRoot -> {
                // No header map is made when the root has no headers or when header map generation
                // is turned off.
                if (root.headers.isEmpty() || !XcodeMetaDataOCWorkspaceSynchronizer.shouldGenerateHeaderMaps()) return

                // Evaluated lazily by getHeaderMapPath, only when this root has no recorded header
                // map.
                val pathGetter = {
                    val buildSetting = resolveConfiguration.buildSettings.getBuildSetting("PROJECT_TEMP_DIR")
                    buildSetting.absoluteFile
                }
                val headerMapPath = getHeaderMapPath(root, "appcode-project-headers.hmap", pathGetter, createdHeaderMaps,
                                                     {
                                                         val headerMap = OCMutableHeaderMap.create(root.headers.size)
                                                         // Headers sharing a name keep only the first
                                                         // occurrence; the map is sized for the full list,
                                                         // duplicates included.
                                                         root.headers.distinctBy { it.name }.forEach { headerMap.put(it.name, it.path) }
                                                         headerMap
                                                     })

                if (headerMapPath == null) return
                // USER roots are added as quote include paths, so only quoted includes search
                // them; other kinds become ordinary include paths.
                switchBuilder.let { if (root.kind == HeadersSearchPath.Kind.USER) {
                    it.withQuoteIncludePath(headerMapPath)
                } else {
                    it.withIncludePath(headerMapPath)
                } }
            }
            is ExplicitFrameworksRoot -> {
                // Each contained framework is handled by its own branch of this same when.
                root.frameworks.forEach { framework ->
                    processRoot(switchBuilder, framework, createdHeaderMaps)
                }
            }
            is LocalFramework -> {
                if (root.headers.isEmpty() || !XcodeMetaDataOCWorkspaceSynchronizer.shouldGenerateHeaderMaps()) return
                // Unlike the project branch, the temp dir comes from the framework's own build
                // settings.
                val pathGetter = {
                    val buildSetting = root.buildSettings.getBuildSetting("TEMP_DIR")
                    buildSetting.absoluteFile
                }
                val headerMapPath = getHeaderMapPath(root, "appcode-all-target-headers.hmap", pathGetter, createdHeaderMaps,
                                                     {
                                                         val headerMap = OCMutableHeaderMap.create(root.headers.size)
                                                         // Keys carry the framework name, so framework "Core"
                                                         // with header "A.h" maps "Core/A.h", the form used
                                                         // by angle-bracket framework imports.
                                                         root.headers.distinctBy { it.name }.forEach { headerMap.put("${root.name}/${it.name}", it.path) }
                                                         headerMap
                                                     })

                if (headerMapPath == null) return
                switchBuilder.withIncludePath(headerMapPath)
            }
            is RealFramework -> {
                // nothing to add for real frameworks
            }
            else -> throw IllegalArgumentException("Unhandled search root $root")
        }
    }

    /**
     * A root already present in the shared state returns its recorded file name, and no header map
     * is built again. Otherwise the path is computed and the map is built only when a path exists.
     * The root is then registered, with a null path if the map came out empty. The computed path
     * is returned in either case.
     */
    private fun getHeaderMapPath(root: HeadersSearchRoot,
                                 @NonNls headerMapName: String,
                                 tempDirProducer: () -> File?,
                                 createdHeaderMaps: XcodeMetaDataOCWorkspaceSynchronizer.GeneratedHeaderMapsState,
                                 headerMapProducer: () -> OCHeaderMap): String? {
        val headerMapInfo = createdHeaderMaps.getHeaderMapInfo(root)
        if (headerMapInfo != null) {
            return headerMapInfo.fileName;
        }

        val headerMapPath = computeHeaderMapPath(headerMapName, tempDirProducer)
        // Without a temp dir, the producer is never called and an empty map is registered for the
        // root.
        val headerMap: OCHeaderMap = if (headerMapPath != null) headerMapProducer() else OCHeaderMap.emptyMap()

        val isHeadersMapIsEmpty = headerMap.isEmpty()

        createdHeaderMaps.addHeaderMap(root, if (isHeadersMapIsEmpty) null else headerMapPath, headerMap)
        return headerMapPath
    }

    /**
     * Returns null when the producer gives no directory or the directory cannot be made to exist.
     * Otherwise it returns the path of the named file inside that directory.
     */
    private fun computeHeaderMapPath(headerMapName: String, tempDirProducer: () -> File?): String? {
        val tempDir = tempDirProducer() ?: return null

        // mkdirs can fail when another thread creates the directory first, so exists() is checked
        // before and after it; only a directory that is still missing after all is treated as an IO error.
        val exists = tempDir.exists() || tempDir.mkdirs() || tempDir.exists()
        if (!exists) {
            OCLog.LOG.error("Some IO error during header map generation")
            return null
        }

        // For example, a temp dir "/tmp/build" and the name "appcode-project-headers.hmap" give
        // "/tmp/build/appcode-project-headers.hmap". Only the path is formed here; the file itself
        // is not written.
        val headerMapFile = File(tempDir, headerMapName)
        return headerMapFile.path
    }
}
