// Stand-in for the C-family lexer engine's CidrTokenTypeProvider: the token types a lexer hands out.
package com.intellij.cidr.cpp.lexer

interface CidrTokenTypeProvider
