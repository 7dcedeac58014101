/*
 * Reads objects as FieldSerializer does, but hands each freshly read instance to the interner. It
 * then registers the interner's result as the Kryo reference, so later back-references in the
 * stream resolve to the interned object.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.FieldSerializer

internal class InterningFieldSerializer<T>(
  kryo: Kryo,
  type: Class<T>,
  private val interner: (T) -> T
) : FieldSerializer<T>(kryo, type) {

  override fun read(kryo: Kryo, input: Input?, type: Class<T>?): T {
    try {
      // ensure cached fields are populated
      if (generics != null) rebuildCachedFields()

      if (genericsScope != null) {
        kryo.pushGenericsScope(type, genericsScope)
      }
      val instance = create(kryo, input, type)

      for (field in fields) {
        field.read(input, instance)
      }

      val result = interner(instance)
      kryo.reference(result)
      return result
    } finally {
      // Pops only when a scope was pushed above and Kryo still holds one.
      if (genericsScope != null && kryo.genericsScope != null) {
        kryo.popGenericsScope()
      }
    }
  }
}
