// Stand-in for the host database tool's domain operations: the kinds of filter comparison a domain may allow.
package com.intellij.database.data.types.domain

class DomainOperation(val name: String) {
  override fun toString(): String = name
}

val EQUALS_TO_NULL_OPERATION: DomainOperation = DomainOperation("EQUALS_TO_NULL")
val EQUALS_TO_NUMBER_OPERATION: DomainOperation = DomainOperation("EQUALS_TO_NUMBER")
val EQUALS_TO_PLACEHOLDER_OPERATION: DomainOperation = DomainOperation("EQUALS_TO_PLACEHOLDER")
val EQUALS_TO_STRING_OPERATION: DomainOperation = DomainOperation("EQUALS_TO_STRING")
val LIKE_OPERATION: DomainOperation = DomainOperation("LIKE")
