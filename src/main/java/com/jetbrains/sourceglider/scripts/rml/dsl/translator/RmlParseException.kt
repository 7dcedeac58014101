package com.jetbrains.sourceglider.scripts.rml.dsl.translator

/** An RML program that cannot be translated: an undeclared relation or domain, a misused variable, ... */
class RmlParseException(message: String) : Exception(message)
