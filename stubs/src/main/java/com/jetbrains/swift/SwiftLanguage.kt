// Stand-in for the Swift language engine's SwiftLanguage: the Swift language id.
package com.jetbrains.swift

import com.intellij.lang.Language

object SwiftLanguage : Language("Swift")
