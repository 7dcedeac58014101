// Stand-in for the host platform's debug profile marker that keeps a property out of the generated JSON schema.
package com.intellij.cidr.debugger.profiles

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ExcludeFromJsonSchema
