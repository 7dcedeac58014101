// Stand-in for the host's C++ dummy node of the backend-driven C++ file: a tree node holding a flat run of tokens with no grammar of their own.
package com.jetbrains.rider.cpp.fileType.psi

import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.tree.IElementType
import com.jetbrains.rider.cpp.fileType.CppLanguage

class CppDummyNode : CompositePsiElement(IElementType("DUMMY_NODE", CppLanguage))
