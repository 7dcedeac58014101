/*
 * Loads a project with the plain CMake flavor, using the shared base action.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.jetbrains.cidr.cpp.cmake.flavor.CMakePlainProjectFlavor

class LoadCMakeProjectAction : LoadFlavorProjectActionBase(CMakePlainProjectFlavor.INSTANCE)
