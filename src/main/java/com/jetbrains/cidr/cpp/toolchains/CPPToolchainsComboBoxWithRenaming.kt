package com.jetbrains.cidr.cpp.toolchains

/**
 * The toolchain combo box of a settings page that follows toolchains renamed in the toolchains
 * page, and resolves the chosen name to its toolchain.
 */
class CPPToolchainsComboBoxWithRenaming : CPPToolchainsComboBox() {
  /** The toolchain of [name]; the default toolchain for a name that none has. */
  fun getToolchainByNameOrDefault(name: String?): CPPToolchains.Toolchain? =
    CPPToolchains.getInstance().getToolchainByNameOrDefault(name)
}
