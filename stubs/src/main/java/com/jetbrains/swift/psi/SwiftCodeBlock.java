// Stand-in for the Swift language engine's SwiftCodeBlock: the braced statements of a function body.
package com.jetbrains.swift.psi;

public interface SwiftCodeBlock extends SwiftPsiElement {
}
