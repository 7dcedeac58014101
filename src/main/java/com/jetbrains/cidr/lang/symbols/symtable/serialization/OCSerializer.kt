package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.FieldSerializer
import com.esotericsoftware.kryo.serializers.MapSerializer
import org.objenesis.instantiator.ObjectInstantiator
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import com.intellij.openapi.diagnostic.Logger
import org.objenesis.strategy.StdInstantiatorStrategy

/**
 * Base of the Kryo-based serializers: one Kryo instance set up with the serializers a subclass
 * registers.
 */
abstract class OCSerializer {
  private val myKryo: Kryo = Kryo().also {
    // Classes need no registration; objects without a no-argument constructor are created without one.
    it.isRegistrationRequired = false
    it.references = true
    it.instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
  }

  private var registered = false

  /**
   * The Kryo instance; the subclass's serializers are registered on first use, once the subclass
   * is fully constructed.
   */
  val kryo: Kryo
    get() {
      synchronized(myKryo) {
        if (!registered) {
          registered = true
          registerSerializers()
        }
      }
      return myKryo
    }

  /** Registers the serializers of the classes this serializer writes. */
  protected open fun registerSerializers() {
  }

  /** Writes maps entry by entry; registered for the map classes a subclass names. */
  protected val mapSerializer: MapSerializer<*> by lazy { MapSerializer<MutableMap<Any?, Any?>>() }

  /** Registers the class with the serializer, creating new instances through the instantiator. */
  protected fun <T> registerSerializer(cls: Class<T>, serializer: Serializer<*>, instantiator: ObjectInstantiator<T>) {
    myKryo.register(cls, serializer).instantiator = instantiator
  }

  /** Registers the class to be written field by field, creating new instances through the instantiator. */
  protected fun <T> registerFieldSerializer(cls: Class<T>, instantiator: ObjectInstantiator<T>) {
    registerSerializer(cls, FieldSerializer<T>(myKryo, cls), instantiator)
  }

  /** Registers the class of the single instance the instantiator gives, written as nothing and read back as that instance. */
  protected fun <T : Any> registerSingletonSerializer(acceptsNull: Boolean, instantiator: ObjectInstantiator<T>) {
    val instance = instantiator.newInstance()
    myKryo.register(instance.javaClass, object : Serializer<T>(acceptsNull, true) {
      override fun write(kryo: Kryo, output: Output, value: T) {
      }

      override fun read(kryo: Kryo, input: Input, type: Class<out T>): T = instance
    })
  }

  companion object {
    @JvmField
    val LOG: Logger = Logger.getInstance(OCSerializer::class.java)
  }
}
