// Stand-in for the Swift language engine's SwiftCachedReferenceResults: the cached resolve results of one reference.
package com.jetbrains.swift.codeinsight.resolve.cached

class SwiftCachedReferenceResults : java.io.Serializable
