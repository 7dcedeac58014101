// Stand-in for the host platform's ConnectionId: the kinds of parent-child links between workspace model entities.
package com.intellij.platform.workspace.storage

class ConnectionId private constructor() {
  enum class ConnectionType {
    ONE_TO_ONE,
    ONE_TO_MANY,
    ONE_TO_ABSTRACT_MANY,
    ABSTRACT_ONE_TO_ONE,
  }

  /**
   * The parent and child are held as Class objects here, while the platform's ConnectionId keeps
   * integer ids of those classes.
   */
  var parentClass: Class<*>? = null
    private set
  var childClass: Class<*>? = null
    private set
  var connectionType: ConnectionType? = null
    private set
  var isParentNullable: Boolean = false
    private set

  override fun equals(other: Any?): Boolean =
    other is ConnectionId && other.parentClass == parentClass && other.childClass == childClass &&
    other.connectionType == connectionType && other.isParentNullable == isParentNullable

  override fun hashCode(): Int = java.util.Objects.hash(parentClass, childClass, connectionType, isParentNullable)

  companion object {
    @JvmStatic
    fun create(parentClass: Class<*>, childClass: Class<*>, connectionType: ConnectionType, isParentNullable: Boolean): ConnectionId =
      ConnectionId().also {
        it.parentClass = parentClass
        it.childClass = childClass
        it.connectionType = connectionType
        it.isParentNullable = isParentNullable
      }
  }
}
