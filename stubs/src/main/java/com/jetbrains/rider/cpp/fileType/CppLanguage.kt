// Stand-in for the C++ language engine's CppLanguage: the language of C++ files as the engine backend reads them.
package com.jetbrains.rider.cpp.fileType

import com.intellij.lang.Language

object CppLanguage : Language("C++")
