package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams

/**
 * The type hint cases a user turns on or off in the type hints settings.
 */
data class ClionClangTypeHintSettings(var variables: Boolean = true,
                                      var lambdas: Boolean = true,
                                      var returnTypes: Boolean = true,
                                      var parameterTypes: Boolean = true,
                                      var obviousTypes: Boolean = false) {
  fun toConfigParams(): ClionClangTypehintConfigParams =
    ClionClangTypehintConfigParams(variables, lambdas, returnTypes, parameterTypes, obviousTypes)
}
