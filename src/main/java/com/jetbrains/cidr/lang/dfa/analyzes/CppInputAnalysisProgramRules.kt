package com.jetbrains.cidr.lang.dfa.analyzes

// The names CppInputAnalysisProgramBlock gives the input analysis's call rules: the callExpression
// rule is CppInputAnalysisProgramAssign, the unknownCall rule CppInputAnalysisProgramUnite.
internal val CppInputAnalysisProgramCallExpression = CppInputAnalysisProgramAssign

internal val CppInputAnalysisProgramUnknownCall = CppInputAnalysisProgramUnite
