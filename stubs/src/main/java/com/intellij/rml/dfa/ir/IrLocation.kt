// Stand-in for the host platform's RML data-flow engine: the source range an IR element comes from.
package com.intellij.rml.dfa.ir

/** [path] is the file the range lies in, where it is known. */
data class IrLocation(val offset1: Int, val offset2: Int, val path: String? = null)
