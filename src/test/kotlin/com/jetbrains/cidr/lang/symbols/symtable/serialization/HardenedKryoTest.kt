/*
 * Checks HardenedKryo. Registering a class twice gives back the first registration, and registered
 * types round-trip. The test expects it to refuse registering StringBuilder, to refuse switching
 * off required registration, and to fail when writing an unregistered Date. An IntArray registered
 * without a serializer also round-trips.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class HardenedKryoTest {
  enum class Color { RED, GREEN }

  @Test
  fun onlyRegisteredTypesGoThroughAndARepeatedRegistrationKeepsTheFirst() {
    val kryo = HardenedKryo()
    val first = kryo.register(Color::class.java)
    // assertSame needs the very same Registration object back, not just an equal one.
    assertSame(first, kryo.register(Color::class.java))

    val output = Output(64)
    kryo.writeClassAndObject(output, Color.GREEN)
    assertEquals(Color.GREEN, kryo.readClassAndObject(Input(output.toBytes())))

    assertThrows(IllegalArgumentException::class.java) { kryo.register(StringBuilder::class.java) }
    assertThrows(IllegalArgumentException::class.java) { kryo.isRegistrationRequired = false }
    // Any exception type passes here; only the failure of the write is asserted.
    assertThrows(Exception::class.java) { kryo.writeClassAndObject(Output(64), java.util.Date()) }
  }

  @Test
  fun aPrimitiveArrayRegisteredWithoutASerializerRoundTrips() {
    val kryo = HardenedKryo()
    kryo.register(IntArray::class.java)
    val output = Output(64)
    kryo.writeClassAndObject(output, intArrayOf(1, 2))
    assertEquals(listOf(1, 2), (kryo.readClassAndObject(Input(output.toBytes())) as IntArray).toList())
  }
}
