/*
 * Describes which module names are allowed, as none, all, or an explicit set, and how two such
 * descriptions combine. The companion holds the global setting, which starts as none in unit-test
 * mode and as all otherwise. Changing it flags a rebuild and notifies subscribers of the
 * invalidation topic. The remaining companion values are fixed module sets for tests.
 */
package com.jetbrains.cidr.lang.modulemap

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName
import com.jetbrains.cidr.lang.qualifiedName.QualifiedName.Companion.asQualifiedName
import org.jetbrains.annotations.TestOnly

sealed class AllowedModules {
  abstract operator fun contains(name: QualifiedName): Boolean

  /**
   * Union of two permissions: all absorbs anything, none is the identity, and two explicit sets
   * merge, so {A} + {B} gives {A, B}.
   */
  operator fun plus(other: AllowedModules): AllowedModules {
    if (this == AllModules || other == AllModules) return AllModules

    if (this == NoModules) return other
    if (other == NoModules) return this

    // Both casts hold because the class is sealed with three subtypes and the other two cases have
    // already returned above.
    return SomeModules(this as SomeModules, other as SomeModules)
  }

  object NoModules : AllowedModules() {
    override fun contains(name: QualifiedName) = false
  }

  object AllModules : AllowedModules() {
    override fun contains(name: QualifiedName) = true
  }

  /**
   * Duplicate names collapse in the set, and equality and hashing depend only on that set, so
   * argument order does not matter.
   */
  class SomeModules(vararg modules: QualifiedName) : AllowedModules() {
    val modules: Set<QualifiedName> = modules.toSet()

    init {
      // An explicit set must name at least one module; an empty one is rejected when assertions
      // are enabled.
      assert(modules.isNotEmpty())
    }

    /**
     * Flattens several sets into one, which is how plus merges two explicit sets.
     */
    constructor(vararg modules: SomeModules) : this(*modules.flatMap { it.modules }.toTypedArray())

    constructor(vararg modules: String) : this(*modules.map { it.asQualifiedName() }.toTypedArray())

    override fun contains(name: QualifiedName) = name in modules

    override fun hashCode() = modules.hashCode()

    override fun equals(other: Any?) = other is SomeModules && other.modules == modules
  }

  companion object {
    var allowedModules: AllowedModules = if (ApplicationManager.getApplication().isUnitTestMode) NoModules
    else AllModules
      @TestOnly
      set(newValue) {
        // Assigning an equal value does nothing, so no rebuild is flagged and no event is sent.
        if (newValue == field) return

        isRebuildRequired = true
        // Subscribers run synchronously before the field is assigned, so while they run,
        // allowedModules still returns the old value.
        ApplicationManager.getApplication().messageBus.syncPublisher(INVALIDATION_TOPIC).run()
        field = newValue
      }

    /**
     * Set to true by the allowedModules setter; nothing here resets it.
     */
    var isRebuildRequired: Boolean = false
    private var isBuildingModuleMapsInTestsAllowed = false

    @TestOnly
    fun allowBuildingModuleMapsInTests(testRootDisposable: Disposable) {
      isBuildingModuleMapsInTestsAllowed = true
      // The flag returns to false when the test's disposable is disposed.
      Disposer.register(testRootDisposable) { isBuildingModuleMapsInTestsAllowed = false }
    }

    @JvmField
    val INVALIDATION_TOPIC: Topic<Runnable> = Topic("MODULES_INVALIDATION", Runnable::class.java)

    @TestOnly
    @JvmField
    val ObjectiveCNSObject: SomeModules = SomeModules("ObjectiveC.NSObject", "ObjectiveC")

    @TestOnly
    @JvmField
    val NSObject: SomeModules = SomeModules("ObjectiveC", "ObjectiveC.NSObject", "Foundation.NSObject")

    @TestOnly
    @JvmField
    val Foundation: SomeModules = SomeModules("Foundation")

    @TestOnly
    @JvmField
    val CALayer: SomeModules = SomeModules("QuartzCore", "QuartzCore.CALayer")

    @TestOnly
    @JvmField
    val UIView: SomeModules = SomeModules("UIKit", "UIKit.UIView", "UIKit.UIResponder")

    @TestOnly
    @JvmField
    val XCTest: SomeModules = SomeModules("XCTest")

    @TestOnly
    @JvmField
    val UITableViewController: SomeModules = SomeModules(
      "UIKit.UITableView", "UIKit.UIScrollView", "UIKit.UIViewController", "UIKit.UITableViewController", "UIKit.UITableViewDataSource")

    @TestOnly
    @JvmField
    val CGFloat: SomeModules = SomeModules("CoreGraphics")
  }
}
