/*
 * Checks that EnumMapSerializer, installed as Kryo's default serializer for EnumMap, restores each
 * entry under its enum key and keeps the key type of an empty map.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.EnumMap

class EnumMapSerializerTest {
  enum class Color { RED, GREEN, BLUE }

  private fun kryo() = Kryo().apply {
    // Unregistered classes are accepted and written with their class names, and repeated objects
    // are tracked as references.
    isRegistrationRequired = false
    references = true
    addDefaultSerializer(EnumMap::class.java, EnumMapSerializer::class.java)
  }

  private fun roundTrip(map: EnumMap<Color, Any?>): Any? {
    val kryo = kryo()
    // A maximum of -1 lets the buffer grow past its first 1024 bytes without limit.
    val output = Output(1024, -1)
    kryo.writeClassAndObject(output, map)
    return kryo.readClassAndObject(Input(output.toBytes()))
  }

  @Test
  fun entriesComeBackUnderTheirKeys() {
    val map = EnumMap<Color, Any?>(Color::class.java)
    map[Color.BLUE] = "b"
    map[Color.RED] = 1
    assertEquals(map, roundTrip(map))
  }

  @Test
  fun emptyMapKeepsItsKeyType() {
    // An empty map carries no keys from which to learn its enum type, so the type itself must
    // survive the round trip.
    val read = roundTrip(EnumMap<Color, Any?>(Color::class.java)) as EnumMap<*, *>
    assertEquals(0, read.size)
    @Suppress("UNCHECKED_CAST")
    (read as EnumMap<Color, Any?>)[Color.GREEN] = "g"
    assertEquals("g", read[Color.GREEN])
  }
}
