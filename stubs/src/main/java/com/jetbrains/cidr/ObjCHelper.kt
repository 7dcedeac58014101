// Stand-in for the product's native Objective-C helper library (libObjCHelper): registers JNA callbacks with native blocks; without the library nothing is performed.
package com.jetbrains.cidr

import com.intellij.ui.mac.foundation.ID
import com.sun.jna.Callback
import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicLong

object ObjCHelper {
  private val nextCallbackId = AtomicLong()

  interface MyCallback : Callback {
    fun invoke(pointer: Pointer)
  }

  interface MyBoolCallback : Callback {
    fun invoke(value: Boolean)
  }

  interface MyLongCallback : Callback {
    fun invoke(value: Long)
  }

  interface MyIDCallback : Callback {
    fun invoke(arg0: ID)
  }

  interface MyIDCallback2 : Callback {
    fun invoke(arg0: ID, arg1: ID)
  }

  interface MyIDCallback3 : Callback {
    fun invoke(arg0: ID, arg1: ID, arg2: ID)
  }

  @JvmStatic
  fun getNextCallbackID(): Long = nextCallbackId.incrementAndGet()

  /** Wraps the callback into a native block and passes it to the function; without the native library no block is made and nothing is called. */
  @JvmStatic
  fun <T> performWithCallback(id: Long, callback: Callback, function: (Pointer) -> T) {
  }

  @JvmStatic
  fun cancel_callback(id: Long) {
  }

  /** The same for a Java function; without the native library nothing is called. */
  @JvmStatic
  fun <T> performWithCallback(id: Long, callback: Callback, function: java.util.function.Function<Pointer, T>) {
  }
}
