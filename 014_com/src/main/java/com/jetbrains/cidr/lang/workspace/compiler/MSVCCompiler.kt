package com.jetbrains.cidr.lang.workspace.compiler

/**
 * Names of the macros the Microsoft compiler predefines itself (not through switches or headers).
 */
fun getBuiltinMacrosNames(): List<String> = listOf(
  "_MSC_VER", "_MSC_FULL_VER", "_MSC_BUILD", "_MSC_EXTENSIONS", "_MSVC_LANG", "_MSVC_TRADITIONAL",
  "_WIN32", "_WIN64", "_M_IX86", "_M_X64", "_M_AMD64", "_M_ARM", "_M_ARM64", "_M_IX86_FP",
  "_CPPRTTI", "_CPPUNWIND", "_NATIVE_WCHAR_T_DEFINED", "_WCHAR_T_DEFINED", "_INTEGRAL_MAX_BITS",
  "_MT", "_DLL", "_DEBUG", "_CHAR_UNSIGNED", "_CONTROL_FLOW_GUARD", "_OPENMP", "_M_FP_PRECISE",
  "__STDC_HOSTED__", "__cplusplus", "__COUNTER__", "__DATE__", "__TIME__", "__FILE__", "__LINE__",
  "__FUNCTION__", "__FUNCDNAME__", "__FUNCSIG__", "__TIMESTAMP__", "__BOOL_DEFINED"
)
