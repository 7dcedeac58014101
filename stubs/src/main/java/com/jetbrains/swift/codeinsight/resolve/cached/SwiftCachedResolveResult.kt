// Stand-in for the Swift language engine's SwiftCachedResolveResult: one cached resolve result of a name.
package com.jetbrains.swift.codeinsight.resolve.cached

class SwiftCachedResolveResult : java.io.Serializable
