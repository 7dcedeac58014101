/*
 * Writes nothing and, on read, creates a fresh instance through kryo.newInstance, which in
 * HardenedKryo throws unless the registration has an instantiator.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output

internal object EmptySerializer : Serializer<Any>(false, true) {
  override fun write(kryo: Kryo?, output: Output?, `object`: Any?) {
  }

  override fun read(kryo: Kryo, input: Input?, type: Class<out Any>): Any? {
    return kryo.newInstance(type)
  }
}
