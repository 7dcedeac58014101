// Stand-in for the host platform's RML data-flow engine: a function of its intermediate representation.
package com.intellij.rml.dfa.ir.ast

import com.intellij.rml.dfa.attributes.Attribute

class IrFunctionDecl(val function: Attribute)

/** The id under which a session analyses a function. */
data class IrFunctionID(val function: Attribute)
