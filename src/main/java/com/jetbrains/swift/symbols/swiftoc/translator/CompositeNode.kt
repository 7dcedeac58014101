/*
 * Holds an ordered list of child nodes and keeps each child's parent link in step with it.
 * Subclasses pick their parts by class, so child order decides what firstChild returns.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement
import kotlin.reflect.KClass

abstract class CompositeNode(prototype: PsiElement? = null) : NodeImpl(prototype) {
    val children = ArrayList<Node>()

    fun addChild(child: Node){
        children.add(child)
        child.parent = this
    }

    fun removeChild(child: Node){
        children.remove(child)
        child.parent = null
    }

    /**
     * Matches subtypes as well through isInstance, and returns null when no child matches.
     */
    fun <T: Node> firstChild(c: KClass<T>) = children.firstOrNull { c.java.isInstance(it) } as T?
    fun <T: Node> lastChild(c: KClass<T>) = children.lastOrNull { c.java.isInstance(it) } as T?

    fun <T: Node> allChildren(c: KClass<T>) = children.filter{ c.java.isInstance(it)}.map{ it as T}
}
