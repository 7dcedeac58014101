/*
 * Writes an EnumMap as its size, the key enum class, then ordinal-value pairs, and reads them back
 * in that order into a new EnumMap. The enum class comes from the first key or, for an empty map,
 * from EnumMap's private keyType field. When neither yields it, a null class is written and the
 * whole map goes through OCJavaSerializer on both sides.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import java.lang.reflect.Field
import java.util.EnumMap

internal class EnumMapSerializer : Serializer<EnumMap<*, *>>() {
  override fun write(kryo: Kryo, output: Output, map: EnumMap<*, *>) {
    val size = map.size
    val enumClass: Class<Enum<*>>? = getEnumClass(map)

    output.writeInt(size)
    kryo.writeClass(output, enumClass)

    if (enumClass == null) {
      OCJavaSerializer().write(kryo, output, map)
      return
    }

    // For an enum {A, B} and a map holding B to "x", this writes 1, the enum class, 1, then "x"
    // with its class.
    for (entry in map.entries) {
      output.writeInt((entry.key as Enum<*>).ordinal)
      kryo.writeClassAndObject(output, entry.value)
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun read(kryo: Kryo, input: Input, type: Class<out EnumMap<*, *>>): EnumMap<*, *> {
    val size = input.readInt()
    val registration = kryo.readClass(input)
    val enumClass: Class<Enum<*>> = registration?.type?.let { asEnumClass(it) }
                                    ?: return OCJavaSerializer().read(kryo, input, type) as EnumMap<*, *>

    val values = enumClass.enumConstants
    val map = createMap(enumClass as Class<Nothing>)
    // Registered before the entries are read, so values that refer back to this map resolve to it.
    kryo.reference(map)
    for (i in 0 until size) {
      val ordinal = input.readInt()
      // Ordinals index the enum as loaded at read time, so its constants must keep their order
      // between write and read.
      val key = values[ordinal]
      val value = kryo.readClassAndObject(input)
      (map as MutableMap<Any?, Any?>)[key] = value
    }
    return map
  }

  private fun getEnumClass(map: EnumMap<*, *>): Class<Enum<*>>? {
    if (!map.isEmpty()) {
      val key = map.keys.first()
      val keyClass = (key as Enum<*>).javaClass
      // A constant with its own body has an anonymous subclass, so its superclass is the enum.
      return asEnumClass(if (keyClass.isEnum) keyClass else keyClass.superclass)
    }

    val keyType = keyTypeField?.get(map) ?: return null
    return asEnumClass(keyType)
  }

  @Suppress("UNCHECKED_CAST")
  private fun asEnumClass(value: Any?): Class<Enum<*>> {
    return value as Class<Enum<*>>
  }

  private fun <E: Enum<E>> createMap(enumClass: Class<E>): EnumMap<E, Any> = EnumMap(enumClass)

  // Key type of an empty map is only reachable through the private field of EnumMap.
  private val keyTypeField: Field? by lazy(LazyThreadSafetyMode.NONE) {
    try {
      EnumMap::class.java.getDeclaredField("keyType").also { it.isAccessible = true }
    }
    catch (e: Exception) {
      null
    }
  }
}
