/*
 * Reads an object the way FieldSerializer does, creating it and filling each field, then passes it
 * through the interner and registers the interned instance as the reference, so the result may be
 * an existing object rather than the new one.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.FieldSerializer

class InterningFieldSerializer<T>(kryo: Kryo,
                                  type: Class<T>,
                                  private val interner: (T) -> T) : FieldSerializer<T>(kryo, type) {
	override fun read(kryo: Kryo, input: Input?, type: Class<T>?): T =
			try {
				if (generics != null) rebuildCachedFields()
				if (genericsScope != null) kryo.pushGenericsScope(type, genericsScope)
				interner(create(kryo, input, type)
						         .also { obj ->
							                 for (field in fields) {
								                 field.read(input, obj)
							                 }
						         }).also {
					kryo.reference(it)
				}
			}
			finally {
				// Pops only when a scope was pushed above and Kryo still holds one.
				if (genericsScope != null && kryo.genericsScope != null)
					kryo.popGenericsScope()
			}
}
