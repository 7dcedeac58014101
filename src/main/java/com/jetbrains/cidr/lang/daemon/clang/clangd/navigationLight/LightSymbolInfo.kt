package com.jetbrains.cidr.lang.daemon.clang.clangd.navigationLight

import org.eclipse.lsp4j.SymbolKind

/**
 * One light index entry: the symbol kind and its 1-based line and column.
 */
data class LightSymbolInfo(val kind: SymbolKind, val line: Int, val column: Int)
