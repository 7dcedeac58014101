/*
 * Exposes a build configuration's resolve data to readers through a volatile snapshot, and lets
 * callers edit a private copy of that data through modifiable models. Each compiler setting is
 * looked up field by field along a fallback chain: first the source file's own settings (only when
 * its declared language kind matches), then the per-language settings, then the defaults.
 * ModifiableModelImpl copies the owner's data inside a read action. It hands out
 * CompilerSettingsModifiableModel views that write straight into that copy and intern strings,
 * lists and search paths. preCommit turns the copy into an unmodifiable, interned form, and
 * readers see new data only once publish replaces the snapshot.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_INCLUDES
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_SOURCES
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import kotlin.streams.asStream
import org.jetbrains.annotations.Nls
import java.io.File
import java.util.Collections
import java.util.stream.Stream

/**
 * Readers that need both the pointer lookup maps and the data copy the snapshot field into a local
 * first, so both lookups come from one consistent snapshot even if publish runs concurrently.
 */
class OCResolveConfigurationImpl internal constructor(
    private val project: Project,
    @Volatile private var snapshot: ConfigurationSnapshot
) : UserDataHolderBase(), OCResolveConfiguration {
    /**
     * Reads the volatile snapshot on every access, so two successive reads of data may observe
     * different snapshots.
     */
    internal val data: ConfigurationData
        get() = snapshot.data

    /**
     * A single volatile write, so other threads see either the old snapshot or the new one as a
     * whole, never a mix of their maps and data.
     */
    internal fun publish(snapshot: ConfigurationSnapshot) {
        this.snapshot = snapshot
    }

    override fun getUniqueId(): String = data.id

    override fun getName(): String = data.configName

    override fun getVariant(): OCVariant? = data.variant

    override fun getDisplayName(): String = data.displayName

    override fun getProject() = project

    /**
     * Pointers whose file does not currently resolve are dropped, so the result can be smaller
     * than the number of registered sources.
     */
    override fun getSources(): Collection<VirtualFile> = data.sourcesData.keys.mapNotNull { it.getFile() }

    override fun hasSourceFile(sourceFile: VirtualFile): Boolean {
        val snapshot = snapshot
        // Only files with an id can be matched, because sourceIdToPointer is keyed by file id; a
        // file without one always gives false.
        val sourceFilePointer = (sourceFile as? VirtualFileWithId)?.id?.let { snapshot.sourceIdToPointer[it] }
        return sourceFilePointer != null && sourceFilePointer in snapshot.data.sourcesData
    }

    /**
     * Returns the URL map's keys directly, including sources whose file does not resolve at the
     * moment.
     */
    override fun getSourceUrls(): Collection<String> = snapshot.sourceUrlToPointer.keys

    override fun getFileSeparators() = data.fileSeparators

    override fun getDeclaredLanguageKind(sourceFile: VirtualFile): OCLanguageKind? {
        // Null when the file has no id, is not a registered source, or has no source data in this
        // snapshot.
        val sourceFileId = (sourceFile as? VirtualFileWithId)?.id ?: return null
        val snapshot = snapshot
        val pointer = snapshot.sourceIdToPointer[sourceFileId] ?: return null
        return snapshot.data.sourcesData[pointer]?.languageKind
    }

    override fun getDeclaredLanguageKind(sourceFileUrl: String): OCLanguageKind? {
        val snapshot = snapshot
        val pointer = snapshot.sourceUrlToPointer[sourceFileUrl] ?: return null
        return snapshot.data.sourcesData[pointer]?.languageKind
    }

    /**
     * Throws IllegalStateException when calculatedEnabledLanguages was never filled in, rather
     * than returning an empty set.
     */
    override fun getEnabledLanguageKinds(): Set<OCLanguageKind> = data.calculatedEnabledLanguages
            ?: error("language key must be calculated in commit()")

    override fun getAllCompilerSettings(): Stream<OCCompilerSettings> {
        // Entries with a null language kind are skipped; each remaining pair becomes a live
        // settings view, and the lazy sequence is only evaluated as the stream is consumed.
        return data.processAllCompilerSettings()
                .map { (langKind, file) ->
                    if (langKind == null) {
                        null
                    } else {
                        getCompilerSettings(langKind, file)
                    }
                }
                .filterNotNull()
                .asStream()
    }

    override fun getCompilerSettings(languageKind: OCLanguageKind, sourceFile: VirtualFile?): OCCompilerSettings {
        val snapshot = snapshot
        // A null file, a file without an id, or an unregistered file all yield a null pointer, so
        // the view falls back to the per-language and default settings.
        val sourceFileId = (sourceFile as? VirtualFileWithId)?.id
        val sourceFilePointer = sourceFileId?.let { snapshot.sourceIdToPointer[it] }
        return getCompilerSettings(languageKind, sourceFilePointer)
    }

    override fun getCompilerSettings(languageKind: OCLanguageKind, sourceFileUrl: String?): OCCompilerSettings {
        val pointer = sourceFileUrl?.let { snapshot.sourceUrlToPointer[it] }
        return getCompilerSettings(languageKind, pointer)
    }

    private fun getCompilerSettings(languageKind: OCLanguageKind, filePointer: VirtualFilePointer?): OCCompilerSettings {
        // The view stores no values, only the language kind and pointer; every getter re-resolves
        // against the current snapshot, so a view obtained earlier reflects data published later.
        return object : OCCompilerSettings {
            override fun getCompilerKind(): OCCompilerKind? {
                return getFileOrLanguageData(languageKind, filePointer) { compiler }?.kind
            }

            override fun getCompilerExecutable(): File? {
                return getFileOrLanguageData(languageKind, filePointer) { compiler }?.executable
            }

            override fun getCompilerWorkingDir(): File? {
                return getFileOrLanguageData(languageKind, filePointer) { compiler }?.workingDir
            }

            override fun getCompilerSwitches(): CidrCompilerSwitches? {
                return getFileOrLanguageData(languageKind, filePointer) { switches }
            }

            override fun getHeadersSearchPaths(): List<HeadersSearchPath> {
                // An empty list when none of the three levels sets search paths.
                return getFileOrLanguageData(languageKind, filePointer) { headerSearchPaths } ?: Collections.emptyList()
            }

            override fun getEmbedSearchPaths(): List<EmbedSearchPath> {
                return getFileOrLanguageData(languageKind, filePointer) { embedSearchPaths } ?: Collections.emptyList()
            }

            override fun getModuleSearchPaths(): List<ModuleSearchPath> {
                return getFileOrLanguageData(languageKind, filePointer) { moduleSearchPaths } ?: Collections.emptyList()
            }

            override fun getHeadersSearchRoots(): HeadersSearchRoots {
                return getFileOrLanguageData(languageKind, filePointer) { calculatedHeadersSearchRoots }
                        ?: HeadersSearchRoots.EMPTY
            }

            override fun getImplicitIncludes(): List<VirtualFile> {
                // Pointers whose file does not resolve are left out here, while the URL variant
                // below keeps every entry.
                return getFileOrLanguageData(languageKind, filePointer) { implicitIncludes }
                        ?.mapNotNull { it.file }
                        ?.let { ContainerUtil.unmodifiableOrEmptyList(it) }
                        ?: Collections.emptyList()
            }

            override fun getImplicitIncludeUrls(): List<String> {
                return getFileOrLanguageData(languageKind, filePointer) { implicitIncludes }
                        ?.map { it.url }
                        ?.let { ContainerUtil.unmodifiableOrEmptyList(it) }
                        ?: Collections.emptyList()
            }

            override fun getMappedInclude(include: String): VirtualFile? {
                return doGetMappedInclude(include)
                        ?.file
            }

            override fun getMappedIncludeUrl(include: String): String? {
                return doGetMappedInclude(include)
                        ?.url
            }

            /**
             * The key goes through normalizeIncludeName, as doSetMappedIncludes does for stored
             * keys, so lookups and stored names agree.
             */
            private fun doGetMappedInclude(include: String): VirtualFilePointer? {
                return getFileOrLanguageData(languageKind, filePointer) { mappedIncludes }
                        ?.get(include.normalizeIncludeName())
            }

            override fun getPreprocessorDefines(): List<String> {
                return getFileOrLanguageData(languageKind, filePointer) { defines } ?: listOf()
            }

            override fun getCompilerFeatures(): Map<OCCompilerFeatures.Type<*>, *> {
                return getFileOrLanguageData(languageKind, filePointer) { features } ?: mapOf<OCCompilerFeatures.Type<*>, Any>()
            }

            override fun getCachingKey(): CompilerSettingsKey? {
                return getFileOrLanguageData(languageKind, filePointer) { calculatedCompilerKey }
            }

            override fun getIndexingCluster(): Any? {
                return getFileOrLanguageData(languageKind, filePointer) { calculatedIndexingCluster }
            }
        }
    }

    /**
     * The fallback is per field and triggers only on null: if a source sets switches but not
     * defines, defines come from its language or the defaults, while an empty list stops the
     * chain. Example: a source registered as C but queried as C++ skips its own settings entirely
     * and reads languagesData for C++, then the defaults.
     */
    private fun <T> getFileOrLanguageData(
            languageKind: OCLanguageKind,
            sourceFilePointer: VirtualFilePointer?,
            getter: CompilerSettingsData.() -> T?
    ): T? {
        // One read of data so all three levels come from the same snapshot.
        val data = data
        var result = sourceFilePointer?.let { data.sourcesData[it] }?.let {
            if (it.languageKind == languageKind) it.compilerSettings.getter() else null
        }
        if (result == null) result = data.languagesData[languageKind]?.getter()
        if (result == null) result = data.defaultCompilerSettings.getter()
        return result
    }

    /**
     * Orders by display name ignoring case, through compareConfigurations.
     */
    override fun compareTo(other: OCResolveConfiguration): Int = compareConfigurations(this, other)

    override fun toString(): String = "OCResolveConfiguration: $displayName"

    /**
     * Edits only touch mutableData; the owner's published snapshot is unchanged until a new one is
     * published.
     */
    class ModifiableModelImpl @Throws(ProcessCanceledException::class) constructor(
            internal val owner: OCResolveConfigurationImpl,
            internal val filePointers: OCWorkspaceFilePointers,
            internal val interner: OCWorkspaceInterner
    ) : OCResolveConfiguration.ModifiableModel {
        /**
         * The copy is taken inside a read action run through runInNonCancellableReadAction, with
         * pointers made by the given filePointers.
         */
        internal var mutableData = owner.project.runInNonCancellableReadAction {
            owner.data.mutableCopy(filePointers)
        }

        override fun getUniqueId(): String = owner.uniqueId

        override fun setFileSeparators(separators: CidrFileSeparators) {
            mutableData.fileSeparators = separators
        }

        override fun getDefaultCompilerSettings(): OCCompilerSettings.ModifiableModel {
            // The returned model writes directly into mutableData's default settings object, so no
            // further step per model is needed.
            return CompilerSettingsModifiableModel(owner, mutableData.defaultCompilerSettings, filePointers, interner)
        }

        override fun getLanguageCompilerSettings(languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            // The cast requires the map from mutableCopy to be mutable; getOrPut adds an empty
            // settings entry on first request, so merely asking for a language registers it.
            val languageData = (mutableData.languagesData as MutableMap<OCLanguageKind, CompilerSettingsData>)
                    .getOrPut(languageKind, ::CompilerSettingsData)
            return CompilerSettingsModifiableModel(owner, languageData, filePointers, interner)
        }

        @Throws(ProcessCanceledException::class)
        override fun addSource(file: VirtualFile, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            return doAddSource(file, languageKind)
        }

        @Throws(ProcessCanceledException::class)
        override fun addSource(url: String, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            return doAddSource(url, languageKind)
        }

        /**
         * Takes either a URL String or a VirtualFile. Re-adding a known source only updates its
         * language kind and keeps its settings. A new file that resolves but has no id is logged
         * and not stored, and the model returned for it edits a detached SourceData that the
         * configuration does not keep.
         */
        private fun doAddSource(urlOrVirtualFile: Any, languageKind: OCLanguageKind): OCCompilerSettings.ModifiableModel {
            var sourceData = getSourceFileData(urlOrVirtualFile)
            if (sourceData == null) {
                sourceData = SourceData(languageKind, CompilerSettingsData())
                val filePointer = owner.project.runInNonCancellableReadAction {
                    if (urlOrVirtualFile is String) {
                        filePointers.createFor(urlOrVirtualFile, FOR_SOURCES)
                    } else {
                        filePointers.createFor(urlOrVirtualFile as VirtualFile, FOR_SOURCES)
                    }
                }
                val file = filePointer.file
                // A null file, such as a URL that does not resolve yet, is still stored; only
                // resolved files without an id are rejected, matching the id-based lookups in the
                // reader methods.
                if (file == null || file is VirtualFileWithId) {
                    (mutableData.sourcesData as MutableMap<VirtualFilePointer, SourceData>)[filePointer] = sourceData
                } else {
                    LOG.error("OCWorkspace doesn't support non-physical files. This file will be ignored: ${file.path}")
                }
            } else {
                sourceData.languageKind = languageKind
            }

            return CompilerSettingsModifiableModel(owner, sourceData.compilerSettings, filePointers, interner)
        }

        override fun removeSource(file: VirtualFile) {
            doRemoveSource(file)
        }

        override fun removeSource(url: String) {
            doRemoveSource(url)
        }

        private fun doRemoveSource(urlOrVirtualFile: Any) {
            // A temporary pointer for the same URL or file serves as the map key; removing an
            // unregistered source leaves the map unchanged.
            filePointers.withTemporaryPointer(urlOrVirtualFile, FOR_SOURCES) { sourceFilePointer ->
                (mutableData.sourcesData as MutableMap<VirtualFilePointer, SourceData>).remove(sourceFilePointer)
            }
        }

        override fun getSourceCompilerSettings(file: VirtualFile): OCCompilerSettings.ModifiableModel? {
            return doGetSourceCompilerSettings(file)
        }

        override fun getSourceCompilerSettings(url: String): OCCompilerSettings.ModifiableModel? {
            return doGetSourceCompilerSettings(url)
        }

        private fun doGetSourceCompilerSettings(urlOrVirtualFile: Any): OCCompilerSettings.ModifiableModel? {
            // Null when the source was never added, instead of creating an entry as
            // getLanguageCompilerSettings does.
            val sourceFileData = getSourceFileData(urlOrVirtualFile) ?: return null
            return CompilerSettingsModifiableModel(owner, sourceFileData.compilerSettings, filePointers, interner)
        }

        private fun getSourceFileData(urlOrVirtualFile: Any): SourceData? {
            return filePointers.withTemporaryPointer(urlOrVirtualFile, FOR_SOURCES) { sourceFilePointer ->
                mutableData.sourcesData[sourceFilePointer]
            }
        }

        @Throws(ProcessCanceledException::class)
        internal fun preCommit(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers) {
            // Replaces the working copy with an unmodifiable, interned copy built with the passed
            // interner and filePointers, which can differ from the constructor's, and registers
            // its search paths with filePointers.
            mutableData = owner.project.runInNonCancellableReadAction {
                mutableData.unmodifiableCopy(interner, filePointers).also { it.trackSearchPaths(filePointers) }
            }
        }
    }

    /**
     * Writes straight into the given CompilerSettingsData, which belongs to a
     * ModifiableModelImpl's working copy. Setters intern values through the shared interner so
     * equal strings, lists and paths used by many sources share one instance.
     */
    class CompilerSettingsModifiableModel(
            private val owner: OCResolveConfigurationImpl,
            private val mutableData: CompilerSettingsData,
            private val filePointers: OCWorkspaceFilePointers,
            private val interner: OCWorkspaceInterner
    ) : OCCompilerSettings.ModifiableModel {
        override fun setCompiler(kind: OCCompilerKind?, executable: File?, workingDir: File?) {
            // Kind, executable and working directory are always replaced together; any of them may
            // be null.
            mutableData.compiler = CompilerData(kind, executable, workingDir)
        }

        override fun setCompilerSwitches(switches: CidrCompilerSwitches?) {
            if (switches == null) {
                mutableData.switches = null
            } else {
                // A hit on the whole switches object reuses the cached instance. Otherwise the raw
                // list is looked up, and failing that every string is interned before the list
                // itself. The rebuilt switches object is interned last, so an equal instance
                // stored meanwhile is returned instead.
                val cachedSwitches = interner.data[switches] as CidrCompilerSwitches?
                    if (cachedSwitches != null) {
                        mutableData.switches = cachedSwitches
                    } else {
                        val rawList = switches.getList(CidrCompilerSwitches.Format.RAW)
                        val cachedRawList = interner.data[rawList] as List<String>?
                        val internedList = cachedRawList ?: interner.interned(rawList.map(interner::intern))
                        val newSwitches = CidrCompilerSwitches(internedList)

                        mutableData.switches = interner.interned(newSwitches)
                    }
            }
        }

        override fun setHeadersSearchPaths(paths: List<HeadersSearchPath>?) {
            if (paths == null) {
                mutableData.headerSearchPaths = null
            } else {
                // Two levels of interning: the whole list first; on a miss each path is reused or
                // rebuilt with an interned path string and its original flags, then the new list
                // is interned.
                val cachedPaths = interner.data[paths] as List<HeadersSearchPath>?
                if (cachedPaths != null) {
                    mutableData.headerSearchPaths = cachedPaths
                } else {
                    val resultPaths = paths.map { path ->
                        interner.data[path] as HeadersSearchPath?
                                ?: interner.interned(HeadersSearchPath(interner.intern(path.path), path.flags))
                    }
                    mutableData.headerSearchPaths = interner.interned(resultPaths)
                }
            }
        }

        override fun setEmbedSearchPaths(paths: List<EmbedSearchPath>?) {
            if (paths == null) {
                mutableData.embedSearchPaths = null
            } else {
                // Same two-level interning as the header paths, rebuilding each path from its
                // interned embed path.
                val cachedPaths = interner.data[paths] as List<EmbedSearchPath>?
                if (cachedPaths != null) {
                    mutableData.embedSearchPaths = cachedPaths
                } else {
                    val resultPaths = paths.map { path ->
                        interner.data[path] as EmbedSearchPath?
                                ?: interner.interned(EmbedSearchPath(interner.intern(path.embedPath)))
                    }
                    mutableData.embedSearchPaths = interner.interned(resultPaths)
                }
            }
        }

        override fun setModuleSearchPaths(paths: List<ModuleSearchPath>?) {
          if (paths == null) {
            mutableData.moduleSearchPaths = null
          }
          else {
            // Same two-level interning as the header paths, rebuilding each path from its interned
            // module path.
            val cachedPaths = interner.data[paths] as List<ModuleSearchPath>?
            if (cachedPaths != null) {
              mutableData.moduleSearchPaths = cachedPaths
            }
            else {
              val resultPaths = paths.map { path ->
                interner.data[path] as ModuleSearchPath?
                        ?: interner.interned(ModuleSearchPath(interner.intern(path.modulePath)))
              }
              mutableData.moduleSearchPaths = interner.interned(resultPaths)
            }
          }
        }

        override fun setImplicitIncludes(includes: List<VirtualFile>?) {
            // Null clears the value; otherwise each file gets a FOR_INCLUDES pointer created
            // inside a read action.
            mutableData.implicitIncludes = owner.project.runInNonCancellableReadAction {
                includes?.map { filePointers.createFor(it, FOR_INCLUDES) }
            }
        }

        override fun setImplicitIncludeUrls(includes: List<String>?) {
            mutableData.implicitIncludes = owner.project.runInNonCancellableReadAction {
                includes?.map { filePointers.createFor(it, FOR_INCLUDES) }
            }
        }

        fun setImplicitIncludePointers(includes: List<VirtualFilePointer>?) {
            // toList copies the list, so later changes to the caller's list do not reach the
            // stored settings.
            mutableData.implicitIncludes = includes?.toList()
        }

        override fun setMappedIncludes(mappedIncludes: Map<String, VirtualFile>?) {
            doSetMappedIncludes(mappedIncludes) { file ->
                owner.project.runInNonCancellableReadAction {
                    filePointers.createFor(file, FOR_INCLUDES)
                }
            }
        }

        override fun setMappedIncludeUrls(mappedIncludes: Map<String, String>?) {
            doSetMappedIncludes(mappedIncludes) { url ->
                owner.project.runInNonCancellableReadAction {
                    filePointers.createFor(url, FOR_INCLUDES)
                }
            }
        }

        fun setMappedIncludePointers(mappedIncludes: Map<String, VirtualFilePointer>?) {
            doSetMappedIncludes(mappedIncludes) { it }
        }

        /**
         * Keys are normalized before storing. If two keys normalize to the same name, the one
         * iterated later overwrites the earlier. Null clears the map rather than leaving an empty
         * one.
         */
        private inline fun <T> doSetMappedIncludes(mappedIncludes: Map<String, T>?, transform: (T) -> VirtualFilePointer) {
            if (mappedIncludes == null) {
                mutableData.mappedIncludes = null
            } else {
                mutableData.mappedIncludes = HashMap<String, VirtualFilePointer>(mappedIncludes.size).apply {
                    for ((k, v) in mappedIncludes) {
                        this[k.normalizeIncludeName()] = transform(v)
                    }
                }
            }
        }

        override fun setPreprocessorDefines(defines: List<String>?) {
            if (defines == null) {
                mutableData.defines = null
            } else {
                // Whole-list lookup first; on a miss each define string is interned, then the new
                // list.
                val cachedDefines = interner.data[defines] as List<String>?
                if (cachedDefines != null) {
                    mutableData.defines = cachedDefines
                } else {
                    mutableData.defines = interner.interned(defines.map(interner::intern))
                }
            }
        }

        override fun setCompilerFeatures(features: Map<OCCompilerFeatures.Type<*>, Any>?) {
            // Null clears the features; otherwise the map is stored in its interned form.
            mutableData.features = interner.internNullable(features)
        }

        override fun addCompilerFeatures(features: Map<OCCompilerFeatures.Type<*>, Any>) {
            // The new features are copied first and the existing ones put over them, so existing
            // values win on shared keys. Example: existing {A=1} plus added {A=2, B=3} gives {A=1,
            // B=3}.
            val resultFeatures = interner.intern(features).toMutableMap()
            mutableData.features?.apply {
                @Suppress("UNCHECKED_CAST")
                resultFeatures.putAll(this as Map<OCCompilerFeatures.Type<*>, Any>)
            }
            // The merged map is stored as a plain mutable map without interning the result as a
            // whole.
            mutableData.features = resultFeatures
        }

        override fun clear() {
            mutableData.clear()
        }

        /**
         * Returns the interner's existing equal instance when there is one; on a miss putIfAbsent
         * stores the value, and if another equal value was stored between the get and the put,
         * that one is returned instead.
         */
        private fun <T: Any> OCWorkspaceInterner.interned(value: T): T {
            val cachedValue = data[value]
            return if (cachedValue != null) {
                cachedValue as T
            } else {
                (data.putIfAbsent(value, value) ?: value) as T
            }
        }
    }

    companion object {
        /**
         * Joins the name and variant with " | ", e.g. "Debug" with a variant shown as "x86" gives
         * "Debug | x86"; with no variant the name is returned unchanged.
         */
        @Nls
        @JvmStatic
        fun getConfigurationDisplayName(@Nls configName: String, variant: OCVariant?): String =
                variant?.let { "$configName | ${it.displayName}" } ?: configName

        @JvmStatic
        fun compareConfigurations(a: OCResolveConfiguration, b: OCResolveConfiguration): Int {
            return a.displayName.compareTo(b.displayName, ignoreCase = true)
        }
    }
}
