// Stand-in for the host platform's BaseState: a settings state whose delegated properties keep the
// values set on them and count the changes.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  @Volatile
  private var modificationCount = 0L

  val modificationCountValue: Long get() = modificationCount

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StoredProperty(defaultValue)

  private class StoredProperty<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) {
        this.value = value
        thisRef.modificationCount++
      }
    }
  }

  protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = StoredProperty(defaultValue)

  /** [isDefault] tells which values a saved state leaves out; the value itself is kept as set. */
  protected fun <T : Any> property(defaultValue: T, isDefault: (T) -> Boolean): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = StoredProperty(HashMap())

  protected fun <T : Enum<*>> enum(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  protected fun <K, V> linkedMap(): ReadWriteProperty<BaseState, MutableMap<K, V>> = StoredProperty(LinkedHashMap())
}
