/*
 * Decides which module names may be imported: a sealed type answers membership for no names, all
 * names, or a fixed set of names, and its companion holds one shared current choice. Unit-test
 * mode starts with no modules allowed, and any other run allows all of them. Assigning a different
 * value marks a rebuild as required and broadcasts on the invalidation topic, so listeners can
 * discard whatever was built under the old value.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField
import org.jetbrains.annotations.TestOnly

/**
 * Holds information about individual modules that are allowed to be imported.
 */
sealed class AllowedModules {
    abstract operator fun contains(name: String): Boolean

    object NoModules : AllowedModules() {
        override fun contains(name: String): Boolean = false
    }

    object AllModules : AllowedModules() {
        override fun contains(name: String): Boolean = true
    }

    class SomeModules(vararg modules: String) : AllowedModules() {
        private val modules: Set<String>

        init {
            // At least one name is expected here; an empty set would admit nothing, yet it would
            // still compare unequal to NoModules.
            assert(modules.isNotEmpty())
            this.modules = modules.toSet()
        }

        override fun contains(name: String): Boolean = modules.contains(name)

        override fun hashCode(): Int = modules.hashCode()

        /**
         * Equality compares name sets, so SomeModules("a", "b") equals SomeModules("b", "a"), and
         * the setter treats that assignment as no change.
         */
        override fun equals(other: Any?): Boolean = other is SomeModules && other.modules == this.modules
    }

    companion object {
        @JvmField
        val INVALIDATION_TOPIC = Topic("MODULES_INVALIDATION", Runnable::class.java)

        @JvmField
        @TestOnly
        val NSObject: SomeModules = SomeModules("ObjectiveC", "ObjectiveC.NSObject")

        var isRebuildRequired = false

        // Changing the allowed modules invalidates everything built with the previous value
        var allowedModules: AllowedModules = when {
            ApplicationManager.getApplication().isUnitTestMode -> NoModules
            else -> AllModules
        }
            @TestOnly set(newValue) {
                // An equal value returns early, so reassigning the same choice neither flags a
                // rebuild nor notifies listeners.
                if (newValue == field) return
                isRebuildRequired = true
                // Listeners run before the field is assigned, so a listener that reads
                // allowedModules still sees the previous value.
                ApplicationManager.getApplication().messageBus.syncPublisher(INVALIDATION_TOPIC).run()
                field = newValue
            }
    }
}
