/*
 * Pairs a usage's LSP location with an integer attributes value.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages

import org.eclipse.lsp4j.Location

class ClangFoundUsage(val location: Location, val attributes: Int)
