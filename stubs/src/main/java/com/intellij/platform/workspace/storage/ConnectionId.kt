// Stand-in for the host platform's ConnectionId: the kinds of parent-child links between workspace model entities.
package com.intellij.platform.workspace.storage

class ConnectionId private constructor() {
  enum class ConnectionType {
    ONE_TO_ONE,
    ONE_TO_MANY,
    ONE_TO_ABSTRACT_MANY,
    ABSTRACT_ONE_TO_ONE,
  }
}
