// Stand-in for the host platform's RML data-flow engine: the source range an IR element comes from.
package com.intellij.rml.dfa.ir

data class IrLocation(val offset1: Int, val offset2: Int)
