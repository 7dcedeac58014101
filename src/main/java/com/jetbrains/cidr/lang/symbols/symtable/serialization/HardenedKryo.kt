/*
 * Extends Kryo so that it only handles types that were registered explicitly. The constructor
 * passes a class resolver that throws when asked to register a type implicitly or to write or read
 * a class name. The init block turns on required registration, clears the instantiator strategy
 * and installs a default serializer factory that throws; the overrides below then block changes to
 * those settings. The register overloads warn on duplicates and either keep or replace the
 * existing serializer, and only arrays and enums get a default serializer.
 */
package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.ClassResolver
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.ReferenceResolver
import com.esotericsoftware.kryo.Registration
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.SerializerFactory
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.DefaultArraySerializers
import com.esotericsoftware.kryo.serializers.DefaultSerializers
import com.esotericsoftware.kryo.util.DefaultClassResolver
import com.esotericsoftware.kryo.util.MapReferenceResolver
import java.io.Serializable
import org.objenesis.instantiator.ObjectInstantiator
import org.objenesis.strategy.InstantiatorStrategy

class HardenedKryo(referenceResolver: ReferenceResolver = MapReferenceResolver()) :
    Kryo(HardenedClassResolver(), referenceResolver) {

  init {
    // Calls super because the override of setRegistrationRequired below accepts true without
    // passing it on.
    super.setRegistrationRequired(true)
    // Goes through super because the override below throws. With no strategy, object creation
    // falls to newInstantiator, which fails.
    super.setInstantiatorStrategy(null)
    // Claims to support every type but throws when asked for a serializer, so no generic
    // serializer can be picked for an unregistered type.
    super.setDefaultSerializer(object : SerializerFactory<Serializer<*>> { override fun newSerializer(kryo: Kryo, type: Class<*>): Nothing = throw IllegalStateException(); override fun isSupported(type: Class<*>) = true })
  }

  /**
   * Blocks outside access to the resolver. The register methods read it through
   * super.classResolver, which uses Kryo's own getter.
   */
  override fun getClassResolver(): ClassResolver {
    throw UnsupportedOperationException()
  }

  override fun setInstantiatorStrategy(strategy: InstantiatorStrategy?): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * Reached when an object must be created and its registration has no instantiator of its own.
   */
  override fun newInstantiator(type: Class<*>?): Nothing {
    error("Serializing default type; please add a custom serializer with overridden create() method or register object instantiator for $type")
  }

  override fun register(registration: Registration?): Nothing {
    throw UnsupportedOperationException()
  }

  /**
   * A duplicate keeps its old serializer and id and only logs a warning. A new type gets
   * getDefaultSerializer, which throws for anything but arrays and enums, so those types are never
   * registered.
   */
  override fun register(type: Class<*>): Registration {
    val registered = super.classResolver.getRegistration(type)
    return if (registered != null) {
      OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; for $type the serializer ${registered.serializer.javaClass} was already registered"))

      registered  //return previous serializer already registered
    } else {
      super.classResolver.register(Registration(type, getDefaultSerializer(type), nextRegistrationId))
    }
  }


  override fun register(type: Class<*>, serializer: Serializer<*>): Registration = register(type, serializer, false, null)

  /**
   * Example: if the type exists and onlyIfMissing is true, the old registration is returned
   * unchanged, with no warning, and the instantiator is ignored. If onlyIfMissing is false, it
   * warns, swaps the serializer and keeps the id. A new type takes the next free id.
   */
  fun <T> register(
    type: Class<out T>, serializer: Serializer<*>, onlyIfMissing: Boolean, instantiator: ObjectInstantiator<T>?
  ): Registration {
    val cr = super.classResolver
    val registered = cr.getRegistration(type)
    val reg = if (registered != null) {
      if (!onlyIfMissing) {
        OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; for $type the serializer ${registered.serializer.javaClass} was already registered"))
      }

      if (onlyIfMissing) {
        return registered  //return previous serializer already registered
      }

      //overriding existing
      registered.serializer = serializer
      registered
    } else {
      cr.register(Registration(type, serializer, nextRegistrationId))
    }

    if (instantiator != null) { //register instantiator if specified
      reg.instantiator = instantiator
    }

    return reg
  }

  /**
   * The serializer is built only when needed, so an early return for an existing type builds
   * nothing. warnEvenIfMissing logs the duplicate even when onlyIfMissing causes that early
   * return.
   */
  private fun <T> register(
    type: Class<out T>, serializerFactory: () -> Serializer<*>,
    onlyIfMissing: Boolean, warnEvenIfMissing: Boolean, instantiator: ObjectInstantiator<T>?
  ): Registration {
    val cr = super.classResolver
    val registered = cr.getRegistration(type)
    val reg = if (registered != null) {
      if (!onlyIfMissing || warnEvenIfMissing) {
        OCSerializer.LOG.warn(IllegalStateException("Registering duplicate serializer; for $type the serializer ${registered.serializer.javaClass} was already registered"))
      }

      if (onlyIfMissing) {
        return registered  //return previous serializer already registered
      }

      //overriding existing
      registered.serializer = serializerFactory()
      registered
    } else {
      cr.register(Registration(type, serializerFactory(), nextRegistrationId))
    }

    if (instantiator != null) { //register instantiator if specified
      reg.instantiator = instantiator
    }

    return reg
  }

  /**
   * Accepts true silently without calling super; init has already set it.
   */
  override fun setRegistrationRequired(registrationRequired: Boolean) {
    if (!registrationRequired) throw IllegalArgumentException("Explicit registration is required.")
  }

  /**
   * Only arrays and enums get a serializer; every other type must be registered with an
   * explicit one.
   */
  override fun getDefaultSerializer(type: Class<*>): Serializer<out Serializable> {
    // Example: int[] gets IntArraySerializer, String[] gets ObjectArraySerializer, and an enum
    // class gets EnumSerializer.
    return if (type.isArray) {
      primitiveArraySerializer(type) ?: DefaultArraySerializers.ObjectArraySerializer(this, type)
    } else if (type.isEnum) {
      @Suppress("UNCHECKED_CAST")
      DefaultSerializers.EnumSerializer(type as Class<out Enum<*>>)
    } else throw IllegalArgumentException("Unexpected type: ${type} extends ${type.superclass}\n" + "No default serializer available.")
  }

  /**
   * Matches only the exact primitive array classes. Object arrays return null so that the caller
   * uses ObjectArraySerializer.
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

  override fun setDefaultSerializer(serializer: SerializerFactory<*>?) = throw UnsupportedOperationException()

  override fun setDefaultSerializer(serializer: Class<out Serializer<*>>?) = throw UnsupportedOperationException()

  /**
   * Ignored silently, unlike setDefaultSerializer, which throws.
   */
  override fun addDefaultSerializer(type: Class<*>?, serializer: Serializer<*>?) {
    /* NO-OP */
  }

  override fun addDefaultSerializer(type: Class<*>?, serializerFactory: SerializerFactory<*>?) {
    /* NO-OP */
  }

  override fun addDefaultSerializer(type: Class<*>?, serializerClass: Class<out Serializer<*>>?) {
    /* NO-OP */
  }

  /**
   * registerImplicit throws, so an unregistered class cannot be added during a write. writeName
   * and readName throw, so a class is never written or read by name.
   */
  private class HardenedClassResolver : DefaultClassResolver() {
    override fun registerImplicit(type: Class<*>?): Nothing = throw IllegalStateException()

    override fun writeName(output: Output?, type: Class<*>?, registration: Registration?) {
      throw IllegalStateException()
    }

    override fun readName(input: Input?): Nothing = throw IllegalStateException()
  }
}
