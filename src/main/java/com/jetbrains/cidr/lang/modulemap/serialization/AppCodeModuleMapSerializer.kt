/*
 * Extends the base module map Kryo setup with serializers for Apple platform types and module map
 * packs. Both the platform enum and the universal signature are written only as the platform's
 * name string. On read, that name is turned back into a platform through byName. The signature is
 * then taken from that platform rather than built anew. Registration has to happen inside
 * registerSerializers, after the base class has registered its own types.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import com.jetbrains.cidr.lang.modulemap.symbols.impl.XcodeModuleMapPack
import org.objenesis.instantiator.ObjectInstantiator

class AppCodeModuleMapSerializer : ModuleMapSerializer() {

  override fun registerSerializers() {
    // Base registrations run first, so the ones below are added on top of them.
    super.registerSerializers()
    kryo.register(ModuleMapUniversalSignature::class.java, object : Serializer<ModuleMapUniversalSignature>() {
      override fun write(kryo: Kryo, output: Output, o: ModuleMapUniversalSignature) {
        kryo.writeObject(output, o.platform.name)
      }

      override fun read(kryo: Kryo, input: Input, type: Class<out ModuleMapUniversalSignature>): ModuleMapUniversalSignature {
        val platform = kryo.readObject(input, String::class.java)
        // The signature is rebuilt from the platform alone, so the platform is the only state that
        // survives a round trip.
        return AppCodeModuleMapApplePlatformType.byName(platform).universalSignature
      }
    })
    kryo.register(AppCodeModuleMapApplePlatformType::class.java, object : Serializer<AppCodeModuleMapApplePlatformType>() {
      override fun write(kryo: Kryo, output: Output, o: AppCodeModuleMapApplePlatformType) {
        kryo.writeObject(output, o.name)
      }

      override fun read(kryo: Kryo, input: Input, type: Class<out AppCodeModuleMapApplePlatformType>): AppCodeModuleMapApplePlatformType {
        val platform = kryo.readObject(input, String::class.java)
        return AppCodeModuleMapApplePlatformType.byName(platform)
      }
    })
    // XcodeModuleMapPack fields are serialized field by field, and the instantiator supplies an
    // uninitialized pack for Kryo to fill in on read.
    registerFieldSerializer(XcodeModuleMapPack::class.java, ObjectInstantiator { XcodeModuleMapPack.createUninitialized() })
  }

}
