package com.jetbrains.cidr.lang.dfa.contextSensitive

/**
 * The data-flow service under the name it had in this package; one service stands in the dfa package.
 */
typealias OCSourceGliderService = com.jetbrains.cidr.lang.dfa.OCSourceGliderService
