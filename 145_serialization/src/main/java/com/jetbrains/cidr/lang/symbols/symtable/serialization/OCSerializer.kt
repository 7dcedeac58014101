package com.jetbrains.cidr.lang.symbols.symtable.serialization

import com.esotericsoftware.kryo.Kryo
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

  companion object {
    @JvmField
    val LOG: Logger = Logger.getInstance(OCSerializer::class.java)
  }
}
