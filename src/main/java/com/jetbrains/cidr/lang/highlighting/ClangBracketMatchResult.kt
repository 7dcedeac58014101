package com.jetbrains.cidr.lang.highlighting

import org.eclipse.lsp4j.Range

/**
 * The answer to a matchAngleBracket request: the range from an angle bracket to its partner, lines
 * and characters counted from 1; null when the bracket pairs with none.
 */
class ClangBracketMatchResult(val range: Range?)
