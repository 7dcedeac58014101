// Stand-in for the Swift language engine's SymbolProps: what every Swift symbol keeps about where it was found.
package com.jetbrains.swift.symbols.impl

import com.intellij.openapi.project.Project

class SymbolProps(val project: Project)
