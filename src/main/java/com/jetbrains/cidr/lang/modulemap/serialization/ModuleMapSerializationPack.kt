/*
 * Holds one header search root's module map pack together with its root dependencies, module
 * infos, hash and a bundled flag. Instances come either fully filled from the secondary
 * constructor or empty from createUninitialized, where every lateinit property stays unset and
 * throws on read until assigned.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPack
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

class ModuleMapSerializationPack private constructor(
  @Transient val headerRoot: HeadersSearchRoot
) {
  lateinit var moduleMapPack: ModuleMapPack
    private set
  @Transient
  var hash: Long = 0
    internal set
  lateinit var headerSearchRootDependencies: List<HeadersSearchRootRef>
    private set
  lateinit var moduleInfos: List<ModuleInfo>
    private set
  var isBundled: Boolean = false
    private set

  /**
   * Builds a new instance that reuses the same pack, lists, root and hash but sets isBundled to
   * true, leaving the receiver unchanged; it throws if any lateinit property is still unset.
   */
  fun asBundled(): ModuleMapSerializationPack {
    return ModuleMapSerializationPack(
      moduleMapPack,
      headerRoot,
      headerSearchRootDependencies,
      moduleInfos,
      hash,
      true
    )
  }

  companion object {
    fun createUninitialized(headersSearchRoot : HeadersSearchRoot): ModuleMapSerializationPack =
      ModuleMapSerializationPack(headersSearchRoot)
  }

  constructor(
    pack: ModuleMapPack,
    headersSearchRoot: HeadersSearchRoot,
    headerSearchRootDependencies: List<HeadersSearchRootRef>,
    moduleInfos: List<ModuleInfo>,
    hash: Long,
    isBundled : Boolean
  ) : this(headersSearchRoot) {
    this.moduleMapPack = pack
    this.headerSearchRootDependencies = headerSearchRootDependencies
    this.moduleInfos = moduleInfos
    this.hash = hash
    this.isBundled = isBundled
  }
}
