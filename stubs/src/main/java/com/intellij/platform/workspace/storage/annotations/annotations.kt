// Stand-in for the host platform's workspace model entity annotations.
package com.intellij.platform.workspace.storage.annotations

@Target(AnnotationTarget.CLASS)
annotation class Abstract

@Target(AnnotationTarget.PROPERTY)
annotation class IndexVfu

@Target(AnnotationTarget.PROPERTY)
annotation class Parent

@Target(AnnotationTarget.PROPERTY)
annotation class Child
