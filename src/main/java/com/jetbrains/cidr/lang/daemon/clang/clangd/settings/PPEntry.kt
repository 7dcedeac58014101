package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

/**
 * The preprocessor defines a C++20 module is built with, as one text; null when not known yet.
 */
typealias PPEntry = String?
