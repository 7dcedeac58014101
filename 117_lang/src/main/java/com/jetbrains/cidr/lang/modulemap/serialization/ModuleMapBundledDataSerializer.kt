/*
 * Kryo serializer for bundled module map data: the global map, then a count followed by platform
 * and map pairs. Reading follows the same order. Entries whose platform is UnknownPlatform are
 * dropped, so the result can hold fewer maps than the count that was written.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapPlatformType
import com.jetbrains.cidr.lang.modulemap.resolve.UnknownPlatform
import com.jetbrains.cidr.lang.modulemap.serialization.ModuleMapBundledSerializationData.NonEmptyData

class ModuleMapBundledDataSerializer : Serializer<NonEmptyData>() {

  override fun write(kryo: Kryo, output: Output, value: NonEmptyData) {
    kryo.writeObject(output, value.globalMap)
    output.writeInt(value.bundledMaps.size)
    for ((platform, map) in value.bundledMaps) {
      // The platform is written with its class so the concrete ModuleMapPlatformType comes back on
      // read.
      kryo.writeClassAndObject(output, platform)
      kryo.writeObject(output, map)
    }
  }

  override fun read(kryo: Kryo, input: Input, type: Class<NonEmptyData>): NonEmptyData {
    val globalMap = kryo.readObject(input, SerializedModuleMap::class.java)

    val maps = mutableMapOf<ModuleMapPlatformType, SerializedModuleMap>()
    repeat(input.readInt()) {
      val platform = kryo.readClassAndObject(input) as ModuleMapPlatformType
      val map = kryo.readObject(input, SerializedModuleMap::class.java)
      // The map is still read even when skipped, which keeps the input position aligned for the
      // next pair.
      if (platform != UnknownPlatform) {
        maps[platform] = map
      }
    }

    return NonEmptyData(maps, globalMap)
  }
}
