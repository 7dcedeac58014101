package com.jetbrains.cidr.cpp.makefile.tool

/**
 * The make implementation the switches are written for.
 */
enum class MakeType {
  GNU,
}
