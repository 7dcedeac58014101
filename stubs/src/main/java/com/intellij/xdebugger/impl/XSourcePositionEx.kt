// Stand-in for the host platform's XSourcePositionEx: a source position that tells when it may have moved.
package com.intellij.xdebugger.impl

import com.intellij.xdebugger.XSourcePosition
import kotlinx.coroutines.flow.Flow

interface XSourcePositionEx : XSourcePosition {
  /** Emits when the position should be shown again. */
  val positionUpdateFlow: Flow<Boolean>
}
