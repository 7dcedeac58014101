package com.jetbrains.cidr.cpp.execution.debugger.embedded.rtos

import com.jetbrains.cidr.execution.debugger.backend.LLValue

/**
 * A value read in the context of an RTOS task: the same value (and the driver data loaded for it), remembering the
 * task so that its data and children are read in that task's context too.
 */
class RtosLLValue(val myRtosLLThread: RtosLLThread, val frameIndex: Int, value: LLValue) :
  LLValue(value.id, value.name, value.type, value.dynamicType, value.value, value.kind, value.childrenCount,
          null, value.isOCObject, value.readableValue, value.referenceExpression) {
  init {
    value.copyUserDataTo(this)
  }
}
