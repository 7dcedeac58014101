/*
 * Decides which module names are allowed: none, all, or a fixed set. A global selection defaults
 * to none in unit-test mode and to all otherwise, and each real change is announced on
 * INVALIDATION_TOPIC.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

sealed class AllowedModules {
  companion object {
    @JvmField
    val INVALIDATION_TOPIC: Topic<Runnable> = Topic("MODULES_INVALIDATION", Runnable::class.java)

    @JvmField
    val NSObject: SomeModules = SomeModules("ObjectiveC", "ObjectiveC.NSObject")

    var allowedModules: AllowedModules = if (ApplicationManager.getApplication().isUnitTestMode) NoModules else AllModules
      set(value) {
        // The two objects compare by identity and SomeModules compares its name sets, so assigning
        // an equal selection sends no notification.
        if (value != field) {
          // Subscribers run synchronously before the field is assigned, so during the callback
          // they still read the old selection.
          ApplicationManager.getApplication().messageBus.syncPublisher(INVALIDATION_TOPIC).run()
          field = value
        }
      }
  }

  abstract operator fun contains(name: String): Boolean

  object NoModules : AllowedModules() {
    override fun contains(name: String): Boolean {
      return false
    }
  }

  object AllModules : AllowedModules() {
    override fun contains(name: String): Boolean {
      return true
    }
  }

  class SomeModules(vararg names: String) : AllowedModules() {
    private val modules: Set<String> = names.toSet()

    init {
      // The check runs only when JVM assertions are enabled.
      assert(names.isNotEmpty())
    }

    override fun contains(name: String): Boolean = name in modules

    override fun equals(other: Any?): Boolean {
      return other is SomeModules && other.modules == modules
    }

    override fun hashCode() = modules.hashCode()
  }
}
