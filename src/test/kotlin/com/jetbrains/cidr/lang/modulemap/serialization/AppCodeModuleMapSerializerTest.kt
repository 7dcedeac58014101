/*
 * Checks that the serializer's Kryo instance writes an Apple platform and its universal signature
 * by name and reads them back as the very same shared objects, not as new instances.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.intellij.idea.startApplication
import com.jetbrains.cidr.lang.modulemap.resolve.AppCodeModuleMapApplePlatformType
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapUniversalSignature
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class AppCodeModuleMapSerializerTest {
  @Test
  fun `platforms and their signatures are written by name and read back as the shared instances`() {
    startApplication(emptyList())
    val kryo = ModuleMapLowLevelSerializationService.getInstance().createSerializer().kryo
    val platform = AppCodeModuleMapApplePlatformType.values.last()
    // Starts with a 256-byte buffer; a maximum of -1 lets it grow without a limit.
    val output = Output(256, -1)
    kryo.writeObject(output, platform.universalSignature)
    kryo.writeObject(output, platform)

    val input = Input(output.toBytes())
    // Reads happen in the order the objects were written, and assertSame proves the reads are
    // resolved to the existing instances.
    assertSame(platform.universalSignature, kryo.readObject(input, ModuleMapUniversalSignature::class.java))
    assertSame(platform, kryo.readObject(input, AppCodeModuleMapApplePlatformType::class.java))
  }
}
