/*
 * Marker for nodes usable as statements; declares no members of its own.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

interface Statement : Node
