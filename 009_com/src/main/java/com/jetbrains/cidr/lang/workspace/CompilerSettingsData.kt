/*
 * Holds one set of compiler settings: user-given values such as compiler, switches, defines,
 * features, search paths and includes, plus three calculated values derived from them. Settings
 * are layered with copyMergedWith, where this object's non-null fields override the other's, and
 * turned into shared snapshots with unmodifiableCopy or editable ones with mutableCopy. Both
 * copies re-create include file pointers through OCWorkspaceFilePointers. Once inputs change,
 * clearCalculated should be called so the calculated fields can be recomputed.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCWorkspaceFilePointers.Purpose.FOR_INCLUDES
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSettingsKey
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures.Type
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots
import gnu.trove.THashMap
import java.util.Collections
import java.util.TreeMap

class CompilerSettingsData(
  var compiler: CompilerData? = null,
  var switches: CidrCompilerSwitches? = null,
  var defines: String? = null,
  var features: Map<Type<*>, *>? = null,
  var headerSearchPaths: List<HeadersSearchPath>? = null,
  var implicitIncludes: List<VirtualFilePointer>? = null,
  var mappedIncludes: Map<String, VirtualFilePointer>? = null,
  var calculatedHeadersSearchRoots: HeadersSearchRoots? = null,
  var calculatedCompilerKey: CompilerSettingsKey? = null,
  var calculatedIndexingCluster: CompilerSettingsKey? = null,
) {

  /**
   * Resets every field, calculated ones included, so hasCustomSettings returns false afterwards.
   */
  fun clear() {
    compiler = null
    switches = null
    defines = null
    features = null
    headerSearchPaths = null
    implicitIncludes = null
    mappedIncludes = null
    clearCalculated()
  }

  /**
   * Drops only the derived values and keeps the user-given settings.
   */
  fun clearCalculated() {
    calculatedHeadersSearchRoots = null
    calculatedCompilerKey = null
    calculatedIndexingCluster = null
  }

  /**
   * The calculated fields are ignored, so an object holding only a compiler key still counts as
   * having no custom settings.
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
   * Each field takes this value when it is non-null, otherwise the other one's; for example, null
   * defines merged with other's "X" gives "X". Calculated fields are left null in the result.
   */
  fun copyMergedWith(other: CompilerSettingsData?): CompilerSettingsData {
    return CompilerSettingsData(
      compiler ?: other?.compiler,
      switches ?: other?.switches,
      defines ?: other?.defines,
      features ?: other?.features,
      headerSearchPaths ?: other?.headerSearchPaths,
      implicitIncludes ?: other?.implicitIncludes,
      mappedIncludes ?: other?.mappedIncludes,
    )
  }

  /**
   * Each value goes through the interner with a conversion for it: features get an unmodifiable
   * map, and include pointers are re-created for FOR_INCLUDES. Unlike the other copies, calculated
   * fields are carried over.
   */
  fun unmodifiableCopy(interner: Interner, filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
    return CompilerSettingsData(
      interner.intern(compiler) { it.intern(interner) },
      interner.intern(switches),
      interner.intern(defines),
      features?.let { interner.intern<Map<Type<*>, *>>(it) { map -> Collections.unmodifiableMap(map) } },
      headerSearchPaths?.let {
        // Each path is interned on its own, and the original path is kept when intern returns
        // null.
        interner.intern<List<HeadersSearchPath>>(it) { list -> list.map { path -> interner.intern(path) ?: path } }
      },
      implicitIncludes?.let {
        interner.intern<List<VirtualFilePointer>>(it) { list ->
          list.map { pointer -> filePointers.copyFor(pointer, FOR_INCLUDES) }
        }
      },
      mappedIncludes?.let {
        interner.intern<Map<String, VirtualFilePointer>>(it) { map ->
          map.mapValues { entry -> filePointers.copyFor(entry.value, FOR_INCLUDES) }
        }
      },
      calculatedHeadersSearchRoots?.let { interner.intern(it) },
      interner.intern(calculatedCompilerKey),
      interner.intern(calculatedIndexingCluster),
    )
  }

  /**
   * Scalar values and lists are shared. Only include pointers are re-created, and the calculated
   * fields are dropped.
   */
  fun mutableCopy(filePointers: OCWorkspaceFilePointers): CompilerSettingsData {
    return CompilerSettingsData(
      compiler,
      switches,
      defines,
      features,
      headerSearchPaths,
      implicitIncludes?.map { filePointers.copyFor(it, FOR_INCLUDES) },
      mappedIncludes?.mapValues { filePointers.copyFor(it.value, FOR_INCLUDES) }
    )
  }

  /**
   * Only the calculated compiler key is compared, giving 4 when it differs and 0 otherwise, so two
   * objects with no key count as equal.
   */
  fun diffWith(other: CompilerSettingsData): Int {
    return if (this.calculatedCompilerKey != other.calculatedCompilerKey)
      4
    else
      0
  }

  fun dump(out: Appendable) {
    out.append("  compiler: $compiler\n")
    out.append("  switches: $switches\n")
    out.append("  defines: $defines\n")
    features?.let {
      out.append("  features:\n")
      // Keys are ordered by toString so the output is stable; keys with equal toString collapse
      // into one entry.
      val sorted = TreeMap<Type<*>, Any?>(Comparator<Type<*>> { a, b -> a.toString().compareTo(b.toString()) })
      sorted.putAll(it)
      sorted.entries.joinTo(out, separator = "\n    ", postfix = "\n", transform = { entry -> "${entry.key}: ${entry.value}" })
    }
    headerSearchPaths?.let {
      out.append("  headerSearchPaths:\n")
      it.joinTo(out, separator = "\n    ", postfix = "\n")
    }
    implicitIncludes?.let {
      out.append("  implicitIncludes:\n")
      it.joinTo(out, separator = "\n    ", postfix = "\n", transform = { pointer -> pointer.url })
    }
    mappedIncludes?.let {
      out.append("  mappedIncludes:\n")
      // Keys sort in natural string order.
      TreeMap(it).entries
        .joinTo(out, separator = "\n    ", postfix = "\n", transform = { entry -> "${entry.key} -> ${entry.value.url}" })
    }
    // No newline is written after this line, and it is the only calculated field printed.
    out.append("  compilerKey: $calculatedCompilerKey")
  }

  /**
   * Collections are copied into new containers, but their elements are shared, and the calculated
   * fields are kept as they are.
   */
  fun normalize(): CompilerSettingsData {
    return CompilerSettingsData(
      compiler,
      switches,
      defines,
      features?.let { THashMap<Type<*>, Any?>(it) },
      headerSearchPaths?.let { ArrayList<HeadersSearchPath>(it) },
      implicitIncludes?.let { ArrayList<VirtualFilePointer>(it) },
      mappedIncludes?.mapValues { it.value },
      calculatedHeadersSearchRoots,
      calculatedCompilerKey,
      calculatedIndexingCluster,
    )
  }
}
