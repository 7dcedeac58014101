/*
 * Configures a Kryo instance that serializes only explicitly registered classes. The constructor
 * fixes required registration and a default-serializer factory that routes back to
 * getDefaultSerializer. Overrides then throw on, or ignore, later attempts to change these
 * settings. The register overloads reuse the resolver's existing entry for a duplicate type. The
 * private resolver rejects implicit registration and class names, so classes can only be written
 * by registration id.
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
 * Kryo instance with several restrictions:
 * - every class has to be registered explicitly; implicit registration and class names are not supported
 * - default serializers are available only for arrays and enums
 */
internal class HardenedKryo(
  referenceResolver: ReferenceResolver = MapReferenceResolver()
) : Kryo(HardenedClassResolver(), referenceResolver) {

  /**
   * These go to super because the overrides below throw or accept only true. The factory sends
   * each lookup to this class's getDefaultSerializer, so only arrays and enums get a serializer
   * without an explicit one.
   */
  init {
    super.setRegistrationRequired(true)
    super.setInstantiatorStrategy(null)
    super.setDefaultSerializer(SerializerFactory { kryo, type -> kryo.getDefaultSerializer(type) })
  }

  /**
   * Throws so outside callers cannot reach the resolver; the methods here use
   * super.getClassResolver() instead.
   */
  override fun getClassResolver(): ClassResolver {
    throw UnsupportedOperationException()
  }

  override fun setInstantiatorStrategy(strategy: InstantiatorStrategy?): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * Reached when an object must be created for a registration that has no instantiator, for
   * example via kryo.newInstance in EmptySerializer. Such types need a serializer that overrides
   * create() or an instantiator passed to register.
   */
  override fun newInstantiator(type: Class<*>?): Nothing {
    throw error("Serializing default type; " +
                "please add a custom serializer with overridden create() method or register object instantiator for $type")
  }

  override fun register(registration: Registration?): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * Takes its serializer from getDefaultSerializer, so any type other than an array or enum throws
   * here. A duplicate only logs a warning and returns the existing registration, leaving its
   * serializer unchanged.
   */
  override fun register(type: Class<*>): Registration {
    val classResolver = super.getClassResolver()
    val existing: Registration? = classResolver.getRegistration(type)
    if (existing != null) {
      OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; " +
                                                  "for $type the serializer ${existing.serializer.javaClass} was already registered"))
      return existing
    }
    // nextRegistrationId hands out ids in registration order, so writer and reader must register
    // types in the same order.
    return classResolver.register(Registration(type, getDefaultSerializer(type), this.nextRegistrationId))
  }

  override fun register(type: Class<*>, serializer: Serializer<*>): Registration {
    return register(type, serializer, false, null)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> register(type: Class<out T>, serializer: Serializer<*>, onlyIfMissing: Boolean, instantiator: ObjectInstantiator<T>?): Registration {
    val classResolver = super.getClassResolver()
    val existing: Registration? = classResolver.getRegistration(type)
    var result: Registration
    if (existing != null) {
      if (!onlyIfMissing) {
        OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; " +
                                                    "for $type the serializer ${existing.serializer.javaClass} was already registered"))
      }
      if (onlyIfMissing) return existing
      existing.setSerializer(serializer)
      result = existing
    } else {
      result = classResolver.register(Registration(type, serializer, this.nextRegistrationId))
    }

    if (instantiator != null) {
      result.setInstantiator(instantiator)
    }

    return result
  }

  @Suppress("UNCHECKED_CAST")
  private inline fun <T> register(type: Class<out T>,
                                  serializerFactory: () -> Serializer<*>,
                                  onlyIfMissing: Boolean,
                                  warnEvenIfMissing: Boolean,
                                  instantiator: ObjectInstantiator<T>?): Registration {
    val classResolver = super.getClassResolver()
    val existing: Registration? = classResolver.getRegistration(type)
    var result: Registration
    if (existing != null) {
      if (!onlyIfMissing || warnEvenIfMissing) {
        OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; " +
                                                    "for $type the serializer ${existing.serializer.javaClass} was already registered"))
      }
      if (onlyIfMissing) return existing
      existing.setSerializer(serializerFactory())
      result = existing
    } else {
      result = classResolver.register(Registration(type, serializerFactory(), this.nextRegistrationId))
    }

    if (instantiator != null) {
      result.setInstantiator(instantiator)
    }

    return result
  }

  /**
   * False fails with IllegalArgumentException, so registration can never be switched off.
   */
  override fun setRegistrationRequired(registrationRequired: Boolean) {
    require(registrationRequired) { "Explicit registration is required." }
  }

  @Suppress("UNCHECKED_CAST")
  override fun getDefaultSerializer(type: Class<*>): Serializer<out Serializable> {
    val serializer: Serializer<out Serializable>
    if (type.isArray) {
      serializer = primitiveArraySerializer(type) ?: ObjectArraySerializer(this, type)
    } else if (type.isEnum) {
      serializer = EnumSerializer(type as Class<out Enum<*>>)
    } else {
      throw IllegalArgumentException("Unexpected type: $type extends ${type.superclass}\nNo default serializer available.")
    }
    return serializer
  }

  /**
   * Matches exact primitive array classes only; Array<Int> returns null and falls back to
   * ObjectArraySerializer.
   */
  private fun primitiveArraySerializer(type: Class<*>): Serializer<out Serializable>? = when (type) {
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

  override fun setDefaultSerializer(serializer: SerializerFactory?): Nothing {
    throw UnsupportedOperationException()
  }

  override fun setDefaultSerializer(serializer: Class<out Serializer<Any?>>?): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * These three overloads are ignored without error, so Kryo's default-serializer list never grows
   * and getDefaultSerializer alone decides.
   */
  override fun addDefaultSerializer(type: Class<*>?, serializer: Serializer<*>?) {
  }

  override fun addDefaultSerializer(type: Class<*>?, serializerFactory: SerializerFactory?) {
  }

  override fun addDefaultSerializer(type: Class<*>?, serializerClass: Class<out Serializer<Any?>>?) {
  }

  /**
   * Any implicit registration, or any read or write of a class name, throws IllegalStateException,
   * so an unregistered class fails instead of being written by name.
   */
  private class HardenedClassResolver : DefaultClassResolver() {
    override fun registerImplicit(type: Class<*>?): Nothing {
      throw IllegalStateException()
    }

    override fun writeName(output: Output?, type: Class<*>?, registration: Registration?) {
      throw IllegalStateException()
    }

    override fun readName(input: Input?): Nothing {
      throw IllegalStateException()
    }
  }
}
