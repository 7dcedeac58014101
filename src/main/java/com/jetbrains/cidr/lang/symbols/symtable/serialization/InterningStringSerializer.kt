/*
 * Writes strings as the standard StringSerializer does, and on read passes each decoded string
 * through OCNamesInterner.intern before returning it.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.DefaultSerializers.StringSerializer
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner

internal object InterningStringSerializer: StringSerializer() {
  override fun read(kryo: Kryo?, input: Input, type: Class<out String>?): String {
    return OCNamesInterner.intern(super.read(kryo, input, type))
  }
}
