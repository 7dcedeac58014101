// Stand-in for the host platform's workspace model metadata: descriptions of entity and entity-source classes, kept as given.
package com.intellij.platform.workspace.storage.metadata.model

import com.intellij.platform.workspace.storage.ConnectionId

interface StorageTypeMetadata {
  val fqName: String
}

sealed interface StorageClassMetadata : StorageTypeMetadata

sealed class FinalClassMetadata : StorageClassMetadata {
  data class ClassMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>,
                           val supertypes: List<String>) : FinalClassMetadata()

  data class ObjectMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>,
                            val supertypes: List<String>) : FinalClassMetadata()

  data class KnownClass(override val fqName: String) : FinalClassMetadata()

  data class EnumClassMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>,
                               val supertypes: List<String>, val values: List<String>) : FinalClassMetadata()
}

sealed class ExtendableClassMetadata : StorageClassMetadata {
  data class AbstractClassMetadata(override val fqName: String, val supertypes: List<String>,
                                   val subclasses: List<FinalClassMetadata>) : ExtendableClassMetadata()
}

sealed class ValueTypeMetadata {
  data class EntityReference(val entityFqName: String, val isChild: Boolean, val connectionType: ConnectionId.ConnectionType,
                             val isNullable: Boolean) : ValueTypeMetadata()

  data class ParameterizedType(val generic: SimpleType, val primitiveTypes: List<ValueTypeMetadata>) : ValueTypeMetadata()

  sealed class SimpleType : ValueTypeMetadata() {
    abstract val isNullable: Boolean

    data class PrimitiveType(val type: String, override val isNullable: Boolean) : SimpleType()

    data class CustomType(val typeMetadata: StorageClassMetadata, override val isNullable: Boolean) : SimpleType()
  }
}

data class OwnPropertyMetadata(val name: String, val valueType: ValueTypeMetadata, val isComputable: Boolean, val isOpen: Boolean,
                               val withDefault: Boolean, val isKey: Boolean)

data class ExtPropertyMetadata(val name: String, val receiverFqn: String, val valueType: ValueTypeMetadata)

data class EntityMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>,
                          val extProperties: List<ExtPropertyMetadata>, val entityDataFqName: String,
                          val isAbstract: Boolean) : StorageTypeMetadata
