/*
 * Declares the input relations the extensions read: virtual methods, reference, pointer and record
 * types, variable types and global variables, as used by FunctionResultRelation and VarTypeOfTemp.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.input.InputRelationsGlobal
import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder
import com.jetbrains.cidr.lang.dfa.analyzes.input.GlobalInputGlobal

@Suppress("LightClassUsage", "UnusedReceiverParameter")
internal object InputDeclarations : (DeclarationBuilder) -> Unit {
  override fun invoke(declaration: DeclarationBuilder) {
    declaration.apply {
      +GlobalInputGlobal.virtualMethod
      +GlobalInputGlobal.referenceType
      +GlobalInputGlobal.pointerType
      +GlobalInputGlobal.recordType
      +varType
      +InputRelationsGlobal.globalVar
    }
  }
}
