package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

/**
 * The module map text the dialog edits and sends.
 */
class ModifyModuleMapParams {
  var text: String = ""
}
