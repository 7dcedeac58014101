package com.jetbrains.cidr.lang.workspace

import java.security.MessageDigest

/**
 * Hashes the parts of merged compiler settings that decide how sources are indexed (compiler, switches, defines,
 * features, search paths and includes), so settings that index alike fall into one indexing cluster.
 */
internal class ClusterCalculator {
  fun calculateCluster(settings: CompilerSettingsData, digest: MessageDigest) {
    put(digest, settings.compiler?.kind?.id?.toString())
    put(digest, settings.compiler?.executable?.path)
    settings.switches?.list?.forEach { put(digest, it) }
    separator(digest)
    settings.defines?.forEach { put(digest, it) }
    separator(digest)
    settings.features?.entries?.sortedBy { it.key.id }?.forEach {
      put(digest, it.key.id)
      put(digest, it.value?.toString())
    }
    separator(digest)
    settings.headerSearchPaths?.forEach {
      put(digest, it.path)
      put(digest, it.kind.name)
    }
    separator(digest)
    settings.embedSearchPaths?.forEach { put(digest, it.embedPath.toString()) }
    separator(digest)
    settings.moduleSearchPaths?.forEach { put(digest, it.modulePath.toString()) }
    separator(digest)
    settings.implicitIncludes?.forEach { put(digest, it.url) }
    separator(digest)
    settings.mappedIncludes?.entries?.sortedBy { it.key }?.forEach {
      put(digest, it.key)
      put(digest, it.value.url)
    }
  }

  private fun put(digest: MessageDigest, value: String?) {
    if (value != null) digest.update(value.toByteArray(Charsets.UTF_8))
    digest.update(0)
  }

  private fun separator(digest: MessageDigest) {
    digest.update(1)
  }
}
