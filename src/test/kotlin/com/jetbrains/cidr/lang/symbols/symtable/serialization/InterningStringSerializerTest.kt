/*
 * Checks that InterningStringSerializer turns equal strings read from one stream into one shared
 * instance.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class InterningStringSerializerTest {
  @Test
  fun equalNamesReadBackAsOneInstance() {
    val kryo = Kryo().apply { register(String::class.java, InterningStringSerializer) }
    val output = Output(256, -1)
    // Both strings are built at run time, so they are distinct objects with equal content rather
    // than one compile-time constant.
    kryo.writeObject(output, StringBuilder("std::").append("vector").toString())
    kryo.writeObject(output, StringBuilder("std::vec").append("tor").toString())

    val input = Input(output.toBytes())
    val first = kryo.readObject(input, String::class.java)
    val second = kryo.readObject(input, String::class.java)
    assertEquals("std::vector", first)
    // Identity can only come from the serializer sharing instances on read, since the two written
    // strings were separate objects.
    assertSame(first, second)
  }
}
