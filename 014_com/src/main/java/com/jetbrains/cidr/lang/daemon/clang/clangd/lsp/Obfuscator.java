package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

/**
 * Hides the user's code and paths in what is sent out with a clangd report.
 */
public interface Obfuscator {
}
