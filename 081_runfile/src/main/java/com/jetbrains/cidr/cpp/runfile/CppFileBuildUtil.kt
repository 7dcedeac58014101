package com.jetbrains.cidr.cpp.runfile

/**
 * Has no members or state.
 */
class CppFileBuildUtil {
}
