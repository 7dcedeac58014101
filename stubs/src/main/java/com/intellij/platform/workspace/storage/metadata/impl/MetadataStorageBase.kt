// Stand-in for the host platform's MetadataStorageBase: holds the metadata and hashes a generated storage adds, by class name.
package com.intellij.platform.workspace.storage.metadata.impl

import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata

abstract class MetadataStorageBase {
  private val metadata = LinkedHashMap<String, StorageTypeMetadata>()
  private val hashes = LinkedHashMap<String, Int>()
  private var initialized = false

  protected abstract fun initializeMetadata()

  protected abstract fun initializeMetadataHash()

  protected fun addMetadata(typeMetadata: StorageTypeMetadata) {
    metadata[typeMetadata.fqName] = typeMetadata
  }

  protected fun addMetadataHash(typeFqn: String, metadataHash: Int) {
    hashes[typeFqn] = metadataHash
  }

  @Synchronized
  private fun ensureInitialized() {
    if (initialized) return
    initialized = true
    initializeMetadata()
    initializeMetadataHash()
  }

  fun getMetadataByTypeFqnOrNull(fqName: String): StorageTypeMetadata? {
    ensureInitialized()
    return metadata[fqName]
  }

  fun getMetadataHashByTypeFqnOrNull(fqName: String): Int? {
    ensureInitialized()
    return hashes[fqName]
  }

  fun getMetadataByTypeFqn(fqName: String): StorageTypeMetadata =
    getMetadataByTypeFqnOrNull(fqName) ?: error("No metadata for $fqName")
}
