/*
 * Decodes strings with Kryo's StringSerializer and passes each result through
 * OCNamesInterner.intern before returning it.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.DefaultSerializers.StringSerializer
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner

object InterningStringSerializer : StringSerializer() {
	override fun read(kryo: Kryo?, input: Input, type: Class<String>?): String =
			OCNamesInterner.intern(super.read(kryo, input, type))
}
