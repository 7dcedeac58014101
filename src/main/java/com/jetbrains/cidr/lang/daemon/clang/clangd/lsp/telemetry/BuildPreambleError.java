package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

/**
 * Why clangd failed to build the preamble of a file, as named by the "error" member of its
 * PreambleFailed telemetry event.
 */
public enum BuildPreambleError {
  DidntHitTargetFile
}
