/*
 * Maps each module symbol in the given serialization packs to a reference recording which map it
 * came from and which root, by id and hash. The lookup table is built once at construction from
 * every pack's project, global and bundled maps; getReference is then a plain lookup.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol

class ModuleMapReferenceHolder(packs: List<ModuleMapInitialSerializationPack>) {

  /**
   * toMap keeps the last pair for a repeated symbol, so a module found in a later pack, or in a
   * bundled map after a project map, overrides earlier references.
   */
  private val moduleReferences: Map<ModuleMapSymbol, ModuleMapReference> = packs.asSequence()
    .flatMap { sequenceOfModulePositions(it) }
    .toMap()

  fun getReference(symbol: ModuleMapSymbol): ModuleMapReference? {
    return moduleReferences[symbol]
  }

  private fun sequenceOfModulePositions(
    serializationPack: ModuleMapInitialSerializationPack,
  ): Sequence<Pair<ModuleMapSymbol, ModuleMapReference>> {
    val rootReference = ModuleMapRootReference(
      serializationPack.info.moduleMapRoot.id,
      serializationPack.info.hash
    )

    val pack = serializationPack.moduleMapPack
    val projectMaps = pack.projectModuleMapsUnsafe.asSequence()
    val globalMaps = sequenceOf(pack.globalMap).filterNotNull()
    val bundledMaps = pack.bundledModuleMapsUnsafe.asSequence()

    return sequenceOf(
      projectMaps.mapIndexed { index, projectMap ->
        ModuleMapIndex.ProjectIndex(index) to projectMap
      },
      globalMaps.map { globalMap ->
        ModuleMapIndex.GlobalIndex to globalMap
      },
      bundledMaps.map { (platform, bundledMap) ->
        ModuleMapIndex.BundledIndex(platform) to bundledMap
      }
    )
      .flatten()
      .flatMap { (index, map) ->
        ModuleMapUtil.allModules(map)
          .map { module ->
            module to ModuleMapReference(index, rootReference)
          }
      }
  }
}
