/*
 * Configures Kryo so that only explicitly registered types can be written or read: registration is
 * forced on, no instantiator strategy is set, and the fallback default serializer throws. Setters
 * that could loosen this are overridden to throw or to do nothing, so the init block must call the
 * super versions. The serializer-taking register overloads share one private helper that reuses or
 * replaces an existing registration or adds one with the next id. Arrays and enums are the only
 * types that get a serializer without one being supplied.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.ClassResolver
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.ReferenceResolver
import com.esotericsoftware.kryo.Registration
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.factories.SerializerFactory
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.DefaultArraySerializers
import com.esotericsoftware.kryo.serializers.DefaultArraySerializers.ObjectArraySerializer
import com.esotericsoftware.kryo.serializers.DefaultSerializers.EnumSerializer
import com.esotericsoftware.kryo.util.DefaultClassResolver
import com.esotericsoftware.kryo.util.MapReferenceResolver
import org.objenesis.instantiator.ObjectInstantiator
import org.objenesis.strategy.InstantiatorStrategy
import java.io.Serializable

/**
 * [Kryo] that only works with explicitly registered classes and serializers.
 */
class HardenedKryo(referenceResolver: ReferenceResolver = MapReferenceResolver()) : Kryo(HardenedClassResolver(), referenceResolver) {
	/**
	 * The super setters are called because the overrides below reject these calls; with a null
	 * strategy, objects can only be built by a serializer's own create() or a registered
	 * instantiator.
	 */
	init {
		super.setRegistrationRequired(true)
		super.setInstantiatorStrategy(null)
		super.setDefaultSerializer(SerializerFactory { _, _ -> throw IllegalStateException() })
	}

	/**
	 * Hidden from callers so registrations cannot bypass the checks here; this class reaches the
	 * resolver through super.getClassResolver().
	 */
	override fun getClassResolver(): ClassResolver = throw UnsupportedOperationException()

	override fun setInstantiatorStrategy(strategy: InstantiatorStrategy?): Nothing = throw UnsupportedOperationException()

	/**
	 * Reached when a registered type must be instantiated but neither its serializer nor its
	 * registration supplies a way to create it.
	 */
	override fun newInstantiator(type: Class<*>?): Nothing =
			throw IllegalStateException("Serializing default type; " +
			                            "please add a custom serializer" +
			                            " with overridden create() method or" +
			                            " register object instantiator for $type")

	override fun register(registration: Registration?): Nothing = throw UnsupportedOperationException()

	/**
	 * With no serializer given, an existing registration is kept after a warning; otherwise
	 * getDefaultSerializer is used, which throws for anything but arrays and enums.
	 */
	override fun register(type: Class<*>): Registration =
			super.getClassResolver().getRegistration(type)?.also {
				OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; " +
				                                            "for $type the serializer " +
				                                            "${it.serializer::class.java} " +
				                                            "was already registered"))
			} ?: super.getClassResolver().register(
					Registration(type, getDefaultSerializer(type), nextRegistrationId))

	/**
	 * onlyIfMissing = false, so an existing registration gets this serializer after a warning.
	 */
	override fun register(type: Class<*>, serializer: Serializer<*>): Registration =
			register(type,
			         serializer,
			         false,
			         null)

	fun <T> register(type: Class<out T>, serializer: Serializer<*>, onlyIfMissing: Boolean, instantiator: ObjectInstantiator<T>?): Registration =
			register(type,
			         { serializer },
			         onlyIfMissing,
			         false,
			         instantiator)

	/**
	 * Cases: no registration yields a new one with the next id; an existing one with onlyIfMissing
	 * is returned as is, warning only if warnEvenIfMissing; any other existing one is logged and
	 * gets its serializer replaced.
	 */
	private inline fun <T> register(type: Class<out T>,
	                                serializerFactory: () -> Serializer<*>,
	                                onlyIfMissing: Boolean,
	                                warnEvenIfMissing: Boolean,
	                                instantiator: ObjectInstantiator<T>?): Registration {
		val classResolver = super.getClassResolver()
		return (classResolver.getRegistration(type)
				        ?.also {
					        if (!onlyIfMissing || warnEvenIfMissing) {
						        OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; " +
						                                                    "for $type the serializer " +
						                                                    "${it.serializer::class.java}" +
						                                                    " was already registered"))
					        }
					        // Non-local return out of the helper, so the trailing also is skipped
					        // and the instantiator is not applied here.
					        if (onlyIfMissing) return it
					        it.serializer = serializerFactory()
				        } ?: classResolver.register(Registration(type, serializerFactory(), nextRegistrationId)))
				.also { instantiator?.let(it::setInstantiator) }
	}

	override fun setRegistrationRequired(registrationRequired: Boolean) {
		if (!registrationRequired)
			throw IllegalArgumentException("Explicit registration is required.")
	}

	/**
	 * E.g. IntArray gets IntArraySerializer, Array<String> gets ObjectArraySerializer, an enum
	 * gets EnumSerializer; any other class throws.
	 */
	override fun getDefaultSerializer(type: Class<*>): Serializer<out Serializable> =
			when {
				type.isArray -> primitiveArraySerializer(type) ?: ObjectArraySerializer(this, type)
				type.isEnum -> EnumSerializer(type)
				else -> throw IllegalArgumentException("Unexpected type: " +
				                                       "$type extends ${type.superclass}" +
				                                       "\nNo default serializer available.")
			}

	private fun primitiveArraySerializer(type: Class<*>): Serializer<out Serializable>? =
			when (type) {
				ByteArray::class.java -> DefaultArraySerializers.ByteArraySerializer()
				IntArray::class.java -> DefaultArraySerializers.IntArraySerializer()
				LongArray::class.java -> DefaultArraySerializers.LongArraySerializer()
				ShortArray::class.java -> DefaultArraySerializers.ShortArraySerializer()
				CharArray::class.java -> DefaultArraySerializers.CharArraySerializer()
				FloatArray::class.java -> DefaultArraySerializers.FloatArraySerializer()
				DoubleArray::class.java -> DefaultArraySerializers.DoubleArraySerializer()
				BooleanArray::class.java -> DefaultArraySerializers.BooleanArraySerializer()
				else -> null
			}

	override fun setDefaultSerializer(serializer: SerializerFactory?): Nothing =
			throw UnsupportedOperationException()

	override fun setDefaultSerializer(serializer: Class<out Serializer<Any>>?): Nothing =
			throw UnsupportedOperationException()

	// Default serializers are ignored: every class has to be registered explicitly.
	override fun addDefaultSerializer(type: Class<*>?, serializerFactory: SerializerFactory?) {
	}

	override fun addDefaultSerializer(type: Class<*>?, serializerClass: Class<out Serializer<Any>>?) {
	}

	override fun addDefaultSerializer(type: Class<*>?, serializer: Serializer<*>?) {
	}

	/**
	 * Refuses implicit registration and class names, so a type in the stream is identified only by
	 * its registration id.
	 */
	private class HardenedClassResolver : DefaultClassResolver() {
		override fun registerImplicit(type: Class<*>?): Nothing = throw IllegalStateException()

		override fun writeName(output: Output?, type: Class<*>?, registration: Registration?): Unit =
				throw IllegalStateException()

		override fun readName(input: Input?): Nothing = throw IllegalStateException()
	}
}
