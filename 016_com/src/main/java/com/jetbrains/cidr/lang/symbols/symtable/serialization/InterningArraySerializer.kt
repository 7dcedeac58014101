/*
 * Reads and copies object arrays so that every empty array comes back as one shared constant
 * instead of a fresh instance, while non-empty arrays are read element by element with nulls
 * disallowed. The generics passed in are kept so read can forward them to each element serializer.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.serializers.DefaultArraySerializers.ObjectArraySerializer
import java.lang.reflect.Modifier

class InterningArraySerializer<T : Any>(
		emptyArrayConstant: Array<T>,
		kryo: Kryo,
		type: Class<Array<T>>
) : ObjectArraySerializer(kryo, type) {
	@Suppress("UNCHECKED_CAST")
	private val emptyArrayConstant = emptyArrayConstant as Array<Any>

	private var generics: Array<Class<*>>? = null

	init {
		setElementsCanBeNull(false)
	}

	override fun copy(kryo: Kryo?, original: Array<Any>?): Array<Any> =
			if (original != null && original.size == 0)
				emptyArrayConstant
			else super.copy(kryo, original)

	override fun read(kryo: Kryo, input: Input, type: Class<Array<Any>>): Array<Any>? {
		// Length is stored plus one: a stored 0 gives -1 for null, a stored 1 gives the empty
		// constant.
		val length = input.readVarInt(true) - 1
		if (length < 0) return null

		val array = createInternedArray(length, type)
		// Registered before the elements are read so references back to this array from inside
		// them can resolve.
		kryo.reference(array)
		if (length == 0) return array

		val componentType = array.javaClass.componentType
		// A final component type cannot hold subclasses, so no class id is read per element.
		if (Modifier.isFinal(componentType.modifiers)) {
			@Suppress("UNCHECKED_CAST")
			val elementSerializer = kryo.getSerializer(componentType) as Serializer<Any>
			elementSerializer.setGenerics(kryo, generics)
			for (i in array.indices) {
				array[i] = kryo.readObject(input, componentType, elementSerializer)
			}
		}
		else {
			for (i in array.indices) {
				// A null class marks a null element, and its slot stays null.
				val registration = kryo.readClass(input) ?: continue
				@Suppress("UNCHECKED_CAST")
				val elementSerializer = registration.serializer as Serializer<Any>
				elementSerializer.setGenerics(kryo, generics)
				array[i] = kryo.readObject(input, registration.type, elementSerializer)
			}
		}
		return array
	}

	private fun createInternedArray(length: Int, type: Class<Array<Any>>): Array<Any> {
		if (length == 0) {
			return emptyArrayConstant
		}
		@Suppress("UNCHECKED_CAST")
		return java.lang.reflect.Array.newInstance(type.componentType, length) as Array<Any>
	}

	override fun setGenerics(kryo: Kryo?, generics: Array<Class<*>>?) {
		this.generics = generics
		super.setGenerics(kryo, generics)
	}
}
