package com.jetbrains.sourceglider.contextSensitive.input

import com.jetbrains.sourceglider.scripts.rml.dsl.lang.RmlDomainVariable

// The domains of the context-sensitive analyses.

/** A statement (control-flow node) in one context. */
class S : RmlDomainVariable()

/** A variable (pointer). */
class V : RmlDomainVariable()

/** A calling context. */
class K : RmlDomainVariable()

/** A constant value or allocation. */
class C : RmlDomainVariable()

/** An object of the code: an expression, a call or a condition. */
class O : RmlDomainVariable()

/** A branch outcome (0 or 1). */
class B : RmlDomainVariable()

/** A function. */
class M : RmlDomainVariable()

/** A comparison operator. */
class P : RmlDomainVariable()

/** An argument position. */
class N : RmlDomainVariable()

/** A control-flow node without context. */
class I : RmlDomainVariable()

/** A string literal. */
class STR : RmlDomainVariable()
