package com.jetbrains.cmake.highlighting

import com.jetbrains.cmake.psi.CMakeElementType

/** A variable reference node of the tree [CMakeVarReferenceAnnotator] builds from a literal. */
internal val VAR_REFERENCE: CMakeElementType = CMakeElementType("variable reference")

/** The root node of that tree: the whole literal. */
internal val COMPLEX_LITERAL: CMakeElementType = CMakeElementType("complex literal")
