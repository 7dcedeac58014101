/*
 * Tracks which GDB debugger values have raw view switched on, keyed by the parent node path and
 * then by the leaf node. setRawViewEnabled runs inside a suspended driver command: it loads the
 * variable, switches raw mode in the driver, records the flag and marks the value for reload. The
 * query methods read that shared concurrent map. isRawViewSupported falls back to loading the
 * variable when no flag is recorded.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.features.RawViewSupport
import java.util.concurrent.ConcurrentHashMap

/**
 * Handles raw view of synthetic cidr variables
 **/
class GdbRawViewSupport(val driver: GDBDriver) : RawViewSupport {
  // parent -> child leaf -> raw or not?
  private val myRaw: ConcurrentHashMap<GdbNodePath, MutableMap<GdbNode, Boolean>> = ConcurrentHashMap()

  override fun isEnabled(): Boolean = true

  /**
   * Returns true straight from the map when raw view is already on. Otherwise it loads the
   * variable through the driver and reports support only when the variable is both a cidr var and
   * dynamic.
   */
  override fun isRawViewSupported(value: LLValue): Boolean {
    val (parentPath, leaf) = value.pathToValue()
    if (leaf == null) {
      return false
    }

    val raw = myRaw[parentPath]?.get(leaf)
    if (raw == true) {
      return true
    }

    return driver.executeCommand(GDBDriver.SuspendedCommand {
      val data = driver.doLoadVariable(value)
      return@SuspendedCommand data.isCidrVar && data.isDynamic
    })
  }

  override fun setRawViewEnabled(value: LLValue, enabled: Boolean) {
    // Values for which no path can be built (null leaf) are only logged and otherwise ignored.
    val (parentPath, leaf) = value.pathToValue()
    if (leaf == null) {
      CidrDebuggerLog.LOG.debug("Cannot build path to value $value")
      return
    }

    driver.executeCommand(GDBDriver.SuspendedCommand<Void?> {
      val data = driver.doLoadVariable(value)
      if (!data.isCidrVar) {
        CidrDebuggerLog.LOG.debug("Cannot enable raw view for non-cidr valaue $value")
        return@SuspendedCommand null
      }

      driver.setCidrVarRawEnabled(data.id, enabled)

      // putIfAbsent followed by a lookup keeps any inner map another thread created first, rather
      // than overwriting its entries.
      myRaw.putIfAbsent(parentPath, ConcurrentHashMap())
      myRaw[parentPath]?.put(leaf, enabled)
      driver.markCidrValueForReload(value)
      null
    })
  }

  override fun isRawViewEnabled(value: LLValue): Boolean {
    val (parentPath, leaf) = value.pathToValue()
    if (leaf != null) {
      val raw = myRaw[parentPath]?.get(leaf)
      return raw == true
    }
    return false
  }

  fun getRawChildrenNames(value: LLValue): Collection<String> {
    val (parentPath, leaf) = value.pathToValue()
    if (leaf == null) {
      return listOf()
    }

    // A value's children are stored under the value's own path, so the leaf is appended to the
    // parent path before the lookup.
    val valuePath = parentPath.append(leaf)
    val nodes = myRaw[valuePath] ?: return listOf()
    return nodes.mapNotNull { (node, raw) -> if (raw) (node as? GdbNode.ChildNode)?.childName else null }
  }

  /**
   * Watch expressions are recorded as Watch nodes directly under ROOT, so a new Watch built from
   * the same text is used as the lookup key.
   */
  fun isRawViewEnabledForExpression(expr: String): Boolean {
    val watch = GdbNode.Watch(expr)
    return myRaw[GdbNodePath.ROOT]?.get(watch) == true
  }
}
