package com.jetbrains.cidr.lang.modulemap.serialization

/**
 * The packs one serialization writes: one per header search root, with its module infos and the
 * roots its modules depend on.
 */
interface SerializationSession {
  val serializationPacks: List<ModuleMapSerializationPack>
}
