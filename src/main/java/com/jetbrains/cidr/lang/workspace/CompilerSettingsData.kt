/*
 * Holds the compiler settings of one workspace configuration as nullable fields, where null means
 * the setting is not given. A mutable instance is filled in and then frozen by unmodifiableCopy,
 * which deduplicates values through an OCWorkspaceInterner and re-creates include file pointers;
 * mutableCopy goes the other way. Search paths are registered with OCWorkspaceFilePointers by
 * trackSearchPaths and later rewritten by followSearchPaths. The calculated fields hold values
 * derived from the inputs, and clearCalculated drops them. The private helpers at the end copy a
 * list only when an element changes and reuse already interned instances.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.embedRoots.EmbedSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import com.jetbrains.cidr.lang.workspace.moduleRoots.ModuleSearchPath
import java.nio.file.Path

/**
 * The last three properties are derived rather than input settings, and copyMergedWith and
 * mutableCopy leave them null in the copy they return.
 */
class CompilerSettingsData(
    var compiler: CompilerData? = null,
    var switches: CidrCompilerSwitches? = null,
    var defines: List<String>? = null,
    var features: Map<OCCompilerFeatures.Type<*>, *>? = null,
    var headerSearchPaths: List<HeadersSearchPath>? = null,
    var embedSearchPaths: List<EmbedSearchPath>? = null,
    var moduleSearchPaths: List<ModuleSearchPath>? = null,
    var implicitIncludes: List<VirtualFilePointer>? = null,
    var mappedIncludes: Map<String, VirtualFilePointer>? = null,
    var calculatedHeadersSearchRoots: HeadersSearchRoots? = null,
    var calculatedCompilerKey: CompilerSettingsKey? = null,
    var calculatedIndexingCluster: CompilerSettingsKey? = null,
) {
    /**
     * Afterwards every field is null, so hasCustomSettings returns false.
     */
    fun clear() {
        compiler = null
        switches = null
        defines = null
        features = null
        headerSearchPaths = null
        embedSearchPaths = null
        moduleSearchPaths = null
        implicitIncludes = null
        mappedIncludes = null

        // The derived values go as well, since they were computed from the inputs just dropped.
        clearCalculated()
    }

    /**
     * Inputs are kept, so after an input changes nothing computed from the old inputs stays
     * behind.
     */
    fun clearCalculated() {
        calculatedHeadersSearchRoots = null
        calculatedCompilerKey = null
        calculatedIndexingCluster = null
    }

    /**
     * Embed and module paths are registered by their Path.toString form, the same strings that
     * followSearchPaths later passes to resolveSearchPath.
     */
    fun trackSearchPaths(filePointers: OCWorkspaceFilePointers) {
        headerSearchPaths?.forEach {
            val path = it.path
            filePointers.trackSearchPath(path)
        }
        embedSearchPaths?.forEach {
            filePointers.trackSearchPath(it.embedPath.toString())
        }
        moduleSearchPaths?.forEach {
            filePointers.trackSearchPath(it.modulePath.toString())
        }
    }

    /**
     * Unchanged elements are detected by reference identity (===): when resolveSearchPath returns
     * the very String it was given, the element is kept, and mapSameCheck then returns the
     * original list. An equal but distinct string still yields a new element.
     */
    fun followSearchPaths(filePointers: OCWorkspaceFilePointers) {
        headerSearchPaths = headerSearchPaths?.mapSameCheck { headerSearchPath ->
            val followedPath = filePointers.resolveSearchPath(headerSearchPath.path)
            if (followedPath === headerSearchPath.path) {
                headerSearchPath
            } else {
                HeadersSearchPath(followedPath, headerSearchPath.flags)
            }
        }
        // The original string is built from the Path here, so the element is kept only if
        // resolveSearchPath returns that same instance; otherwise a new Path is parsed from the
        // result.
        embedSearchPaths = embedSearchPaths?.mapSameCheck { embedSearchPath ->
            val originalPath = embedSearchPath.embedPath.toString()
            val followedPath = filePointers.resolveSearchPath(originalPath)
            if (followedPath === originalPath) {
                embedSearchPath
            } else {
                EmbedSearchPath(Path.of(followedPath))
            }
        }
        moduleSearchPaths = moduleSearchPaths?.mapSameCheck { moduleSearchPath ->
            val originalPath = moduleSearchPath.modulePath.toString()
            val followedPath = filePointers.resolveSearchPath(originalPath)
            if (followedPath === originalPath) {
                moduleSearchPath
            } else {
                ModuleSearchPath(Path.of(followedPath))
            }
        }
    }

    /**
     * Embed paths, module paths and the calculated fields are not checked, so an instance holding
     * only module paths returns false.
     */
    fun hasCustomSettings(): Boolean {
        return compiler != null
                || switches != null
                || defines != null
                || features != null
                || headerSearchPaths != null
                || implicitIncludes != null
                || mappedIncludes != null
    }

    /**
     * Only references are copied, so the lists, maps and pointers are shared with this instance,
     * but reassigning a field of the copy leaves this one unchanged.
     */
    fun shallowCopy(): CompilerSettingsData {
        return CompilerSettingsData(compiler,
            switches,
            defines,
            features,
            headerSearchPaths,
            embedSearchPaths,
            moduleSearchPaths,
            implicitIncludes,
            mappedIncludes,
            calculatedHeadersSearchRoots,
            calculatedCompilerKey,
            calculatedIndexingCluster)
    }

    /**
     * Field by field, this instance wins wherever its value is non-null and other fills the gaps.
     * For example, if defines is null here and ["A"] in other, the result has ["A"]. An empty list
     * here is kept, because only null falls through. If other is null, the result holds this
     * instance's inputs.
     */
    fun copyMergedWith(other: CompilerSettingsData?): CompilerSettingsData {
        val compiler = compiler ?: other?.compiler
        val switches = switches ?: other?.switches
        val defines = defines ?: other?.defines
        val features = features ?: other?.features
        val headerSearchPaths = headerSearchPaths ?: other?.headerSearchPaths
        val embedSearchPaths = embedSearchPaths ?: other?.embedSearchPaths
        val moduleSearchPaths = moduleSearchPaths ?: other?.moduleSearchPaths
        val implicitIncludes = implicitIncludes ?: other?.implicitIncludes
        val mappedIncludes = mappedIncludes ?: other?.mappedIncludes
        return CompilerSettingsData(compiler, switches, defines, features, headerSearchPaths, embedSearchPaths, moduleSearchPaths, implicitIncludes, mappedIncludes)
    }

    /**
     * Each non-null value is looked up in the interner: an equal value already stored is reused as
     * is; otherwise the transformed value (interned parts, unmodifiable collections) is stored and
     * returned.
     */
    fun unmodifiableCopy(interner: OCWorkspaceInterner, filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
        val compiler = compiler?.let {
            interner.internWith(it) { data ->
                CompilerData(
                    data.kind,
                    interner.internNullable(data.executable),
                    interner.internNullable(data.workingDir)
                )
            }
        }
        val switches = switches?.let {
            interner.internWith(it) { compilerSwitches ->
                val rawSwitchList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)
                // The raw list is interned as a whole and each switch string individually; a null
                // switch element throws here.
                val switchList = interner.internWith(rawSwitchList) { raw -> raw.map { switch -> interner.intern(switch!!) } }
                CidrCompilerSwitches(switchList)
            }
        }
        val defines = defines?.let {
            interner.internWith(it) { list -> ContainerUtil.unmodifiableOrEmptyList(list.map(interner::intern)) }
        }
        val features = features?.let {
            interner.internWith(it) { map ->
                ContainerUtil.unmodifiableOrEmptyMap(HashMap<OCCompilerFeatures.Type<*>, Any?>(map))
            }
        }
        val headersSearchPaths = headerSearchPaths?.let {
            interner.internWith(it) { list -> ContainerUtil.unmodifiableOrEmptyList(list.map(interner::intern)) }
        }
        val embedSearchPaths = embedSearchPaths?.let {
            interner.internWith(it) { list -> ContainerUtil.unmodifiableOrEmptyList(list.map(interner::intern)) }
        }
        val moduleSearchPaths = moduleSearchPaths?.let {
            interner.internWith(it) { list -> ContainerUtil.unmodifiableOrEmptyList(list.map(interner::intern)) }
        }
        val implicitIncludes = implicitIncludes?.let {
            // Include pointers are re-created through copyFor for the FOR_INCLUDES purpose rather
            // than shared with the mutable instance.
            interner.internWith(it) { list ->
                val mapped = list.map { file ->
                    filePointers.copyFor(file, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
                }
                ContainerUtil.unmodifiableOrEmptyList(mapped)
            }
        }
        val mappedIncludes = mappedIncludes?.let {
            interner.internWith(it) { map ->
                val mapped = map.mapValues { (_, pointer) ->
                    filePointers.copyFor(pointer, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
                }
                ContainerUtil.unmodifiableOrEmptyMap(mapped)
            }
        }
        // Derived values are interned directly, without a transform.
        val calculatedHeadersSearchRoots = calculatedHeadersSearchRoots?.let {
            interner.intern(it)
        }
        val calculatedCompilerKey = interner.internNullable(calculatedCompilerKey)
        val calculatedIndexingCluster = interner.internNullable(calculatedIndexingCluster)
        return CompilerSettingsData(compiler,
            switches,
            defines, features,
            headersSearchPaths,
            embedSearchPaths,
            moduleSearchPaths,
            implicitIncludes,
            mappedIncludes,
            calculatedHeadersSearchRoots,
            calculatedCompilerKey,
            calculatedIndexingCluster)
    }

    /**
     * Every field except the include pointers is shared by reference; those get fresh copies from
     * copyFor, mirroring unmodifiableCopy.
     */
    fun mutableCopy(filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
        val compiler = compiler
        val switches = switches
        val defines = defines
        val features = features
        val headersSearchPaths = headerSearchPaths
        val embedSearchPaths = embedSearchPaths
        val moduleSearchPaths = moduleSearchPaths
        val implicitIncludes = implicitIncludes?.map {
            filePointers.copyFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
        }
        val mappedIncludes = mappedIncludes?.mapValues { (_, v) ->
            filePointers.copyFor(v, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES)
        }
        return CompilerSettingsData(compiler, switches, defines, features, headersSearchPaths, embedSearchPaths, moduleSearchPaths, implicitIncludes, mappedIncludes)
    }

    /**
     * Only the calculated compiler keys are compared, and a null key on one side against a
     * non-null key on the other counts as a difference; all other fields are ignored.
     */
    fun diffWith(other: CompilerSettingsData): Int {
        if (calculatedCompilerKey != other.calculatedCompilerKey) {
            return 4
        }

        return 0
    }
}

// Replaces each element by the transformed one; the list is copied only when some element actually changes.
private inline fun <T> List<T>.mapSameCheck(transform: (T) -> T): List<T> {
    // Stays null until the first changed element, so an unchanged list is returned as the same
    // instance.
    var result: MutableList<T>? = null
    forEachIndexed { index, element ->
        val replaced = transform(element)
        if (replaced !== element) {
            // The copy is made at the first change and starts from the whole list. For example, in
            // [a, b, c] with only b changing, the copy is made at index 1 and ends as [a, b', c].
            val copy = result ?: ArrayList(this).also { result = it }
            copy[index] = replaced
        }
    }
    return result ?: this
}

// Returns the already interned instance of the value, otherwise interns the transformed value.
@Suppress("UNCHECKED_CAST")
private inline fun <T : Any> OCWorkspaceInterner.internWith(value: T, transform: (T) -> T): T {
    // The lookup uses the map's equality on the untransformed value, so an equal value interned
    // earlier is returned without running transform.
    data[value]?.let { return it as T }
    val transformed = transform(value)
    // getOrPut keys the entry by the transformed value, so if an equal transformed value is
    // already stored, that earlier instance is returned instead.
    return data.getOrPut(transformed) { transformed } as T
}
