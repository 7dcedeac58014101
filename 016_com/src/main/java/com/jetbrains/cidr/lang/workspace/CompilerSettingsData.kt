/*
 * Holds one set of compiler settings: inputs such as compiler, switches, defines, features, header
 * paths and includes, plus three calculated values cached from them. A null field means "not set",
 * which lets copyMergedWith fill gaps from a fallback instance. unmodifiableCopy interns every
 * value through OCWorkspaceInterner and re-creates include pointers, while mutableCopy only
 * re-creates the pointers and shares everything else. clear and clearCalculated reset the inputs
 * or just the cached values, and dump writes a readable text form.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.util.Comparing
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import java.util.TreeMap

class CompilerSettingsData(
  var compiler: CompilerData? = null,
  var switches: CidrCompilerSwitches? = null,
  var defines: List<String>? = null,
  var features: Map<OCCompilerFeatures.Type<*>, *>? = null,
  var headerSearchPaths: List<HeadersSearchPath>? = null,
  var implicitIncludes: List<VirtualFilePointer>? = null,
  var mappedIncludes: Map<String, VirtualFilePointer>? = null,
  var calculatedHeadersSearchRoots: HeadersSearchRoots? = null,
  var calculatedCompilerKey: CompilerSettingsKey? = null,
  var calculatedIndexingCluster: CompilerSettingsKey? = null
) {
  fun clear() {
    compiler = null
    switches = null
    defines = null
    features = null
    headerSearchPaths = null
    implicitIncludes = null
    mappedIncludes = null
    // Cached values derived from the dropped inputs are reset too, so none outlive their source.
    clearCalculated()
  }

  fun clearCalculated() {
    calculatedHeadersSearchRoots = null
    calculatedCompilerKey = null
    calculatedIndexingCluster = null
  }

  /**
   * Only input fields count, so an instance holding only calculated keys returns false.
   */
  fun hasCustomSettings(): Boolean {
    return compiler != null ||
           switches != null ||
           defines != null ||
           features != null ||
           headerSearchPaths != null ||
           implicitIncludes != null ||
           mappedIncludes != null
  }

  /**
   * Field by field, this instance wins and other fills its nulls. For example, if this has defines
   * ["A"] and no switches, the result keeps ["A"] and takes other's switches. Calculated fields
   * are not passed, so they are null in the result.
   */
  fun copyMergedWith(other: CompilerSettingsData?): CompilerSettingsData {
    return CompilerSettingsData(
      compiler ?: other?.compiler,
      switches ?: other?.switches,
      defines ?: other?.defines,
      features ?: other?.features,
      headerSearchPaths ?: other?.headerSearchPaths,
      implicitIncludes ?: other?.implicitIncludes,
      mappedIncludes ?: other?.mappedIncludes
    )
  }

  fun unmodifiableCopy(
    interner: OCWorkspaceInterner,
    filePointers: OCWorkspaceFilePointers
  ): CompilerSettingsData {
    // Each non-null input goes to interner.intern with a lambda that builds the stored form, and
    // features are turned into a plain map by toMap. The two keys are passed to intern without a
    // null check, unlike the other fields.
    return CompilerSettingsData(
      compiler?.let { interner.intern(it) { value -> interner.internCompilerData(value) } },
      switches?.let { interner.intern(it) { value -> interner.internSwitches(value) } },
      defines?.let { interner.intern(it) { value -> interner.internStrings(value) } },
      features?.let { interner.intern(it) { value -> value.toMap() } },
      headerSearchPaths?.let { interner.intern(it) { value -> interner.internHeaderSearchPaths(value) } },
      implicitIncludes?.let {
        // Include pointers are re-created through copyFor with the FOR_INCLUDES purpose rather
        // than reused.
        interner.intern(it) { value ->
          value.map { pointer -> filePointers.copyFor(pointer, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) }
        }
      },
      mappedIncludes?.let {
        interner.intern(it) { value ->
          value.mapValues { entry -> filePointers.copyFor(entry.value, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) }
        }
      },
      calculatedHeadersSearchRoots?.let { interner.intern(it) },
      interner.intern(calculatedCompilerKey),
      interner.intern(calculatedIndexingCluster))
  }

  fun mutableCopy(filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
    // Inputs other than includes are shared with this instance, and calculated fields are left
    // null.
    return CompilerSettingsData(
      compiler,
      switches,
      defines,
      features,
      headerSearchPaths,
      implicitIncludes?.map { filePointers.copyFor(it, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) },
      mappedIncludes?.mapValues { filePointers.copyFor(it.value, OCWorkspaceFilePointers.Purpose.FOR_INCLUDES) }
    )
  }

  // 4 marks a changed compiler key, 0 means no difference
  fun diffWith(other: CompilerSettingsData): Int =
    if (calculatedCompilerKey != other.calculatedCompilerKey) 4 else 0

  /**
   * Absent lists and maps are skipped entirely, while the three scalar fields print "null".
   */
  fun dump(out: Appendable) {
    out.append("  compiler: $compiler\n")
    out.append("  switches: $switches\n")
    out.append("  defines: $defines\n")
    features?.let {
      // Feature keys are sorted by their toString text so the output order is stable. The cast is
      // needed because the value type is star-projected.
      @Suppress("UNCHECKED_CAST")
      TreeMap<Any, Any>(Comparator { o1, o2 -> Comparing.compare(o1.toString(), o2.toString()) })
        .also { map -> map.putAll(features as Map<Any, Any>) }
        .entries
        .joinTo(out.append("  features:\n"), "\n    ", postfix = "\n") { "${it.key}: ${it.value}" }
    }
    // The first item follows the header directly, and each later item starts a new line indented
    // four spaces.
    headerSearchPaths?.joinTo(out.append("  headerSearchPaths:\n"), "\n    ", postfix = "\n")
    implicitIncludes?.joinTo(out.append("  implicitIncludes:\n"), "\n    ", postfix = "\n") { it.url }
    mappedIncludes?.let {
      // A TreeMap orders entries by include name, and each pointer is shown by its url.
      TreeMap(it).entries.joinTo(out.append("  mappedIncludes:\n"), "\n    ", postfix = "\n") { entry -> "${entry.key}: ${entry.value.url}" }
    }

    // The output ends without a trailing newline, and the header roots and indexing cluster are
    // not written.
    out.append("  compilerKey: $calculatedCompilerKey")
  }

  // Copies the collections so that the result shares none of them with this instance
  fun normalize(): CompilerSettingsData {
    return CompilerSettingsData(
      compiler,
      switches,
      defines?.let { ArrayList(it) },
      features?.let { HashMap(it) },
      headerSearchPaths?.let { ArrayList(it) },
      implicitIncludes?.let { ArrayList(it) },
      mappedIncludes?.mapValues { it.value },
      calculatedHeadersSearchRoots,
      calculatedCompilerKey,
      calculatedIndexingCluster)
  }
}
