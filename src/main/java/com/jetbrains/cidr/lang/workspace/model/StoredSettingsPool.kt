/*
 * Caches one StoredSettingsValues per distinct set of compiler settings field objects, and every
 * value it builds shares one EncodedFeatures. Calls to of() return the cached entry or build and
 * store a new one.
 */
package com.jetbrains.cidr.lang.workspace.model

import com.jetbrains.cidr.lang.workspace.CompilerSettingsData

/** Interns the stored settings values per compiler settings content. */
class StoredSettingsPool {
  private val byContent = HashMap<Key, StoredSettingsValues>()
  private val encodedFeatures = EncodedFeatures()

  fun of(data: CompilerSettingsData): StoredSettingsValues = byContent.getOrPut(Key(data)) {
    StoredSettingsValues.fromCompilerSettingsData(data, encodedFeatures)
  }

  // Fields are compared by reference identity.
  private class Key(data: CompilerSettingsData) {
    private val fields = arrayOf<Any?>(
      data.compiler,
      data.switches,
      data.defines,
      data.features,
      data.headerSearchPaths,
      data.embedSearchPaths,
      data.moduleSearchPaths,
      data.implicitIncludes,
      data.mappedIncludes
    )

    /**
     * The hash uses identity hashes to stay consistent with equals, so Keys whose fields are equal
     * but distinct objects go to separate entries.
     */
    override fun hashCode(): Int = fields.fold(1) { acc, field -> acc * 31 + System.identityHashCode(field) }

    override fun equals(other: Any?): Boolean = other is Key && fields.indices.all { fields[it] === other.fields[it] }
  }
}
