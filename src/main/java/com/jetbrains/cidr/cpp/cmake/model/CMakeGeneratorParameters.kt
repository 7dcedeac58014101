package com.jetbrains.cidr.cpp.cmake.model

/** The parameters of one profile's generation, as the generator takes them. */
typealias CMakeGeneratorParameters = CMakeGenerator.Parameters
