/*
 * Describes the shape of three workspace entities and every value class they hold, as metadata
 * objects registered with the storage's metadata base class. initializeMetadata builds one nested
 * tree of ClassMetadata, EntityMetadata and ValueTypeMetadata per registered name and hands each
 * tree to addMetadata. initializeMetadataHash then records one integer per fully qualified class
 * name with addMetadataHash. The only state is what the two overrides pass to the inherited add
 * methods; nothing here reads it back. The entities link to each other only through the two
 * EntityReference properties: OCResolveConfigurationStorageEntity.client and
 * OCWorkspaceClientEntity.configurations.
 */
package com.jetbrains.cidr.lang.workspace.model.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtendableClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

/**
 * A singleton object, so both overrides run against one shared instance of MetadataStorageBase.
 * Every type named in its descriptions is given as a fully qualified string, so renaming or moving
 * any of those classes needs the matching string edited by hand. The compiler does not check these
 * strings against the real classes.
 */
public object MetadataStorageImpl : MetadataStorageBase() {
  /**
   * Makes six addMetadata calls: three plain value classes (OCStorageEntitySource,
   * OCCompilerSettingsId, OCWorkspaceClientId) and then three EntityMetadata entries. Nested value
   * types are written out in full wherever a property uses them, not referenced by name. For
   * example, OCCompilerSettingsId is spelled out again inside a symbolicId property and inside
   * three OCSettingsRefValue copies. A change to any class's properties must be repeated in each
   * copy so that all descriptions of one name agree.
   */
  override fun initializeMetadata() {
    // Non-null String, the most common property type here. It covers every clientKey,
    // presentableName, settingsId and id, and it is the element type of every List<String>
    // property.
    val primitiveTypeStringNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("String", false)
    // Nullable String, distinguished from the local above only by the true second argument. It is
    // used just for OCCompilerValue.executable and workingDir and for
    // OCSettingsRefValue.compilerKey and indexingCluster.
    val primitiveTypeStringNullable = ValueTypeMetadata.SimpleType.PrimitiveType("String", true)
    // Only ever used as the outer type of a ValueTypeMetadata.ParameterizedType, whose second
    // argument supplies the element type. For example, OCSwitchesValue.switches pairs it with
    // listOf(primitiveTypeStringNotNullable) to describe a List of non-null Strings. It is never
    // used directly as a property type.
    val primitiveTypeListNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("List", false)
    // Non-null Boolean, used for OCCompilerFeature$Cuda.isWslInstall, OCCompilerFeature$Flag.value
    // and OCWorkspaceClientEntity.rootsFromEntities.
    val primitiveTypeBooleanNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", false)
    // Non-null Short, used in exactly one place: the value property of OCCompilerFeature$Size.
    val primitiveTypeShortNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Short", false)
    // Non-null Int, used for OCHeaderSearchPathValue.flags and OCWorkspaceClientEntity.version.
    val primitiveTypeIntNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Int", false)

    // Source type for stored entities. It declares EntitySource as its single supertype and holds
    // a non-null clientKey and a nullable VirtualFileUrl. VirtualFileUrl is given as a KnownClass,
    // so no properties are listed for it. In all three entity descriptions below, the entitySource
    // property is typed as the EntitySource KnownClass, not as this class.
    addMetadata(
        FinalClassMetadata.ClassMetadata(
            "com.jetbrains.cidr.lang.workspace.model.OCStorageEntitySource",
            listOf(
                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata(
                    "virtualFileUrl",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        true
                    ),
                    false, false, false, false
                )
            ),
            listOf(
              "com.intellij.platform.workspace.storage.EntitySource"
            )
        )
    )
    // Symbolic id with three non-null Strings, declared as a SymbolicEntityId. The same
    // three-property description is repeated inline for OCCompilerSettingsEntity.symbolicId and
    // for every OCSettingsRefValue.settingsId, and all copies must keep the same property names
    // and order.
    addMetadata(
        FinalClassMetadata.ClassMetadata(
            "com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId",
            listOf(
                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("settingsId", primitiveTypeStringNotNullable, false, false, false, false)
            ),
            listOf(
              "com.intellij.platform.workspace.storage.SymbolicEntityId"
            )
        )
    )
    // Symbolic id with a non-null clientKey and presentableName, declared as a SymbolicEntityId.
    // It is repeated inline as the type of OCWorkspaceClientEntity.symbolicId.
    addMetadata(
        FinalClassMetadata.ClassMetadata(
            "com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientId",
            listOf(
                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false)
            ),
            listOf(
              "com.intellij.platform.workspace.storage.SymbolicEntityId"
            )
        )
    )
    // Compiler settings entity implementing both WorkspaceEntity and
    // WorkspaceEntityWithSymbolicId, backed by OCCompilerSettingsEntityData. Among its
    // OwnPropertyMetadata flag tuples, symbolicId alone sets the second flag, while clientKey and
    // settingsId alone set the last flag. Those two names are also fields of its
    // OCCompilerSettingsId. Every value-class property from compiler through mappedIncludes is
    // nullable, while each list inside them is non-null. OCCompilerFeature is an
    // AbstractClassMetadata listing five final subclasses (Text, Cuda, Flag, Size, Switches), each
    // naming OCCompilerFeature as its supertype. embedSearchPaths and moduleSearchPaths share one
    // identical OCPathsValue description.
    addMetadata(
        EntityMetadata(
            "com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsEntity",
            listOf(
                OwnPropertyMetadata(
                    "entitySource",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
                        false
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "symbolicId",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId",
                            listOf(
                                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata("settingsId", primitiveTypeStringNotNullable, false, false, false, false)
                            ),
                            listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
                        ),
                        false
                    ),
                    false, true, false, false
                ),
                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, true),
                OwnPropertyMetadata("settingsId", primitiveTypeStringNotNullable, false, false, false, true),
                OwnPropertyMetadata(
                    "compiler",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerValue",
                            listOf(
                                OwnPropertyMetadata("executable", primitiveTypeStringNullable, false, false, false, false),
                                OwnPropertyMetadata(
                                    "kindId",
                                    ValueTypeMetadata.SimpleType.CustomType(
                                        FinalClassMetadata.ClassMetadata(
                                            "com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId",
                                            listOf(
                                                OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false)
                                            ),
                                            listOf("java.io.Serializable")
                                        ),
                                        true
                                    ),
                                    false, false, false, false
                                ),
                                OwnPropertyMetadata("workingDir", primitiveTypeStringNullable, false, false, false, false)
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "switches",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCSwitchesValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "switches",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(primitiveTypeStringNotNullable)
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "defines",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCDefinesValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "defines",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(primitiveTypeStringNotNullable)
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "features",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCFeaturesValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "features",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                ExtendableClassMetadata.AbstractClassMetadata(
                                                    "com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature",
                                                    emptyList(),
                                                    listOf(
                                                        FinalClassMetadata.ClassMetadata(
                                                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Text",
                                                            listOf(
                                                                OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                                                                OwnPropertyMetadata("value", primitiveTypeStringNotNullable, false, false, false, false)
                                                            ),
                                                            listOf("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature")
                                                        ),
                                                        FinalClassMetadata.ClassMetadata(
                                                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Cuda",
                                                            listOf(
                                                                OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                                                                OwnPropertyMetadata("installPath", primitiveTypeStringNotNullable, false, false, false, false),
                                                                OwnPropertyMetadata("isWslInstall", primitiveTypeBooleanNotNullable, false, false, false, false)
                                                            ),
                                                            listOf("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature")
                                                        ),
                                                        FinalClassMetadata.ClassMetadata(
                                                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Flag",
                                                            listOf(
                                                                OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                                                                OwnPropertyMetadata("value", primitiveTypeBooleanNotNullable, false, false, false, false)
                                                            ),
                                                            listOf("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature")
                                                        ),
                                                        FinalClassMetadata.ClassMetadata(
                                                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Size",
                                                            listOf(
                                                                OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                                                                OwnPropertyMetadata("value", primitiveTypeShortNotNullable, false, false, false, false)
                                                            ),
                                                            listOf("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature")
                                                        ),
                                                        FinalClassMetadata.ClassMetadata(
                                                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Switches",
                                                            listOf(
                                                                OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false),
                                                                OwnPropertyMetadata(
                                                                    "value",
                                                                    ValueTypeMetadata.ParameterizedType(
                                                                        primitiveTypeListNotNullable,
                                                                        listOf(primitiveTypeStringNotNullable)
                                                                    ),
                                                                    false, false, false, false
                                                                )
                                                            ),
                                                            listOf("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature")
                                                        )
                                                    )
                                                ),
                                                false
                                            )
                                        )
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "headerSearchPaths",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCHeaderSearchPathsValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "paths",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                FinalClassMetadata.ClassMetadata(
                                                    "com.jetbrains.cidr.lang.workspace.model.OCHeaderSearchPathValue",
                                                    listOf(
                                                        OwnPropertyMetadata("flags", primitiveTypeIntNotNullable, false, false, false, false),
                                                        OwnPropertyMetadata("path", primitiveTypeStringNotNullable, false, false, false, false)
                                                    ),
                                                    emptyList()
                                                ),
                                                false
                                            )
                                        )
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "embedSearchPaths",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCPathsValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "paths",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(primitiveTypeStringNotNullable)
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "moduleSearchPaths",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCPathsValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "paths",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(primitiveTypeStringNotNullable)
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "implicitIncludes",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCImplicitIncludesValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "urls",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(primitiveTypeStringNotNullable)
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "mappedIncludes",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCMappedIncludesValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "includes",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                FinalClassMetadata.ClassMetadata(
                                                    "com.jetbrains.cidr.lang.workspace.model.OCMappedIncludeValue",
                                                    listOf(
                                                        OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                                                        OwnPropertyMetadata("url", primitiveTypeStringNotNullable, false, false, false, false)
                                                    ),
                                                    emptyList()
                                                ),
                                                false
                                            )
                                        )
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                )
            ),
            listOf(
              "com.intellij.platform.workspace.storage.WorkspaceEntity",
              "com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId"
            ),
            emptyList(),
            "com.jetbrains.cidr.lang.workspace.model.impl.OCCompilerSettingsEntityData",
            false
        )
    )
    // Resolve configuration entity backed by OCResolveConfigurationStorageEntityData, declared
    // only as a WorkspaceEntity with no symbolic id. Its client property is the EntityReference
    // end paired with OCWorkspaceClientEntity.configurations; both use ONE_TO_MANY, and this end
    // passes false as the second argument. configurationId is the only property with the last flag
    // set. fileSeparators is the one enum here, with entries UNIX and WINDOWS_UNIX.
    // defaultSettings is non-null, and OCSettingsRefValue appears again inside the
    // languageSettings and sourceData element types. Four properties are non-null lists of
    // VirtualFileUrl.
    addMetadata(
        EntityMetadata(
            "com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity",
            listOf(
                OwnPropertyMetadata(
                    "entitySource",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
                        false
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "client",
                    ValueTypeMetadata.EntityReference(
                      "com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity",
                      false,
                      ConnectionId.ConnectionType.ONE_TO_MANY,
                      false
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata("configurationId", primitiveTypeStringNotNullable, false, false, false, true),
                OwnPropertyMetadata("configName", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata(
                    "variant",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCVariantValue",
                            listOf(
                                OwnPropertyMetadata(
                                    "parts",
                                    ValueTypeMetadata.ParameterizedType(
                                        primitiveTypeListNotNullable,
                                        listOf(primitiveTypeStringNotNullable)
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "fileSeparators",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.EnumClassMetadata(
                            "com.jetbrains.cidr.lang.toolchains.CidrFileSeparators",
                            emptyList(),
                            listOf(
                              "java.io.Serializable",
                              "kotlin.Comparable",
                              "kotlin.Enum"
                            ),
                            listOf(
                              "UNIX",
                              "WINDOWS_UNIX"
                            )
                        ),
                        false
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "defaultSettings",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue",
                            listOf(
                                OwnPropertyMetadata("compilerKey", primitiveTypeStringNullable, false, false, false, false),
                                OwnPropertyMetadata("indexingCluster", primitiveTypeStringNullable, false, false, false, false),
                                OwnPropertyMetadata(
                                    "settingsId",
                                    ValueTypeMetadata.SimpleType.CustomType(
                                        FinalClassMetadata.ClassMetadata(
                                            "com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId",
                                            listOf(
                                                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                                                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
                                                OwnPropertyMetadata("settingsId", primitiveTypeStringNotNullable, false, false, false, false)
                                            ),
                                            listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
                                        ),
                                        false
                                    ),
                                    false, false, false, false
                                )
                            ),
                            emptyList()
                        ),
                        false
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "languageSettings",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.ClassMetadata(
                                    "com.jetbrains.cidr.lang.workspace.model.OCLanguageSettingsValue",
                                    listOf(
                                        OwnPropertyMetadata(
                                            "languageId",
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                FinalClassMetadata.ClassMetadata(
                                                    "com.jetbrains.cidr.lang.OCLanguageId",
                                                    listOf(
                                                        OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false)
                                                    ),
                                                    listOf("java.io.Serializable")
                                                ),
                                                false
                                            ),
                                            false, false, false, false
                                        ),
                                        OwnPropertyMetadata(
                                            "settings",
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                FinalClassMetadata.ClassMetadata(
                                                    "com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue",
                                                    listOf(
                                                        OwnPropertyMetadata("compilerKey", primitiveTypeStringNullable, false, false, false, false),
                                                        OwnPropertyMetadata("indexingCluster", primitiveTypeStringNullable, false, false, false, false),
                                                        OwnPropertyMetadata(
                                                            "settingsId",
                                                            ValueTypeMetadata.SimpleType.CustomType(
                                                                FinalClassMetadata.ClassMetadata(
                                                                    "com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId",
                                                                    listOf(
                                                                        OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                                                                        OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
                                                                        OwnPropertyMetadata("settingsId", primitiveTypeStringNotNullable, false, false, false, false)
                                                                    ),
                                                                    listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
                                                                ),
                                                                false
                                                            ),
                                                            false, false, false, false
                                                        )
                                                    ),
                                                    emptyList()
                                                ),
                                                false
                                            ),
                                            false, false, false, false
                                        )
                                    ),
                                    emptyList()
                                ),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "enabledLanguages",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.ClassMetadata(
                                    "com.jetbrains.cidr.lang.OCLanguageId",
                                    listOf(
                                        OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false)
                                    ),
                                    listOf("java.io.Serializable")
                                ),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "sourceUrls",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "sourceData",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.ClassMetadata(
                                    "com.jetbrains.cidr.lang.workspace.model.OCSourceDataValue",
                                    listOf(
                                        OwnPropertyMetadata(
                                            "languageId",
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                FinalClassMetadata.ClassMetadata(
                                                    "com.jetbrains.cidr.lang.OCLanguageId",
                                                    listOf(
                                                        OwnPropertyMetadata("id", primitiveTypeStringNotNullable, false, false, false, false)
                                                    ),
                                                    listOf("java.io.Serializable")
                                                ),
                                                false
                                            ),
                                            false, false, false, false
                                        ),
                                        OwnPropertyMetadata(
                                            "settings",
                                            ValueTypeMetadata.SimpleType.CustomType(
                                                FinalClassMetadata.ClassMetadata(
                                                    "com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue",
                                                    listOf(
                                                        OwnPropertyMetadata("compilerKey", primitiveTypeStringNullable, false, false, false, false),
                                                        OwnPropertyMetadata("indexingCluster", primitiveTypeStringNullable, false, false, false, false),
                                                        OwnPropertyMetadata(
                                                            "settingsId",
                                                            ValueTypeMetadata.SimpleType.CustomType(
                                                                FinalClassMetadata.ClassMetadata(
                                                                    "com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId",
                                                                    listOf(
                                                                        OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                                                                        OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
                                                                        OwnPropertyMetadata("settingsId", primitiveTypeStringNotNullable, false, false, false, false)
                                                                    ),
                                                                    listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
                                                                ),
                                                                false
                                                            ),
                                                            false, false, false, false
                                                        )
                                                    ),
                                                    emptyList()
                                                ),
                                                false
                                            ),
                                            false, false, false, false
                                        )
                                    ),
                                    emptyList()
                                ),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "userHeaderSearchRoots",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "headerSearchRoots",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "moduleSearchPaths",
                    ValueTypeMetadata.ParameterizedType(
                        primitiveTypeListNotNullable,
                        listOf(
                            ValueTypeMetadata.SimpleType.CustomType(
                                FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                false
                            )
                        )
                    ),
                    false, false, false, false
                )
            ),
            listOf(
              "com.intellij.platform.workspace.storage.WorkspaceEntity"
            ),
            emptyList(),
            "com.jetbrains.cidr.lang.workspace.model.impl.OCResolveConfigurationStorageEntityData",
            false
        )
    )
    // Client entity backed by OCWorkspaceClientEntityData, with an OCWorkspaceClientId symbolic id
    // (second flag set) and clientKey as its only last-flag property. moduleId points to ModuleId,
    // described inline with its own name and presentableName and marked nullable. configurations
    // is the opposite end of the ONE_TO_MANY link from OCResolveConfigurationStorageEntity.client,
    // here with true as the second argument.
    addMetadata(
        EntityMetadata(
            "com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity",
            listOf(
                OwnPropertyMetadata(
                    "entitySource",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"),
                        false
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata(
                    "symbolicId",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientId",
                            listOf(
                                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false)
                            ),
                            listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
                        ),
                        false
                    ),
                    false, true, false, false
                ),
                OwnPropertyMetadata("clientKey", primitiveTypeStringNotNullable, false, false, false, true),
                OwnPropertyMetadata("version", primitiveTypeIntNotNullable, false, false, false, false),
                OwnPropertyMetadata(
                    "moduleId",
                    ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.ClassMetadata(
                            "com.intellij.platform.workspace.jps.entities.ModuleId",
                            listOf(
                                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false)
                            ),
                            listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
                        ),
                        true
                    ),
                    false, false, false, false
                ),
                OwnPropertyMetadata("rootsFromEntities", primitiveTypeBooleanNotNullable, false, false, false, false),
                OwnPropertyMetadata(
                    "configurations",
                    ValueTypeMetadata.EntityReference(
                      "com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity",
                      true,
                      ConnectionId.ConnectionType.ONE_TO_MANY,
                      false
                    ),
                    false, false, false, false
                )
            ),
            listOf(
              "com.intellij.platform.workspace.storage.WorkspaceEntity",
              "com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId"
            ),
            emptyList(),
            "com.jetbrains.cidr.lang.workspace.model.impl.OCWorkspaceClientEntityData",
            false
        )
    )
  }

  /**
   * Registers 32 name-to-integer pairs through addMetadataHash, one per name with no repeats. The
   * names cover every class, enum and entity described in initializeMetadata, plus EntitySource
   * and SymbolicEntityId. The numbers are fixed literals: nothing here derives them from the
   * descriptions above, so editing a description leaves its entry unchanged. The order walks each
   * entity and then the types its properties reach, in property order.
   */
  override fun initializeMetadataHash() {
    // Entry for the first EntityMetadata registered above; the entries from here down to
    // OCMappedIncludeValue cover the types reachable from its properties.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsEntity", 549673155)
    // Entry for the symbolic id class. It is listed once even though its description occurs in
    // several places, including at top level, in symbolicId and in each OCSettingsRefValue.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerSettingsId", -878518188)
    // Entry for the nullable value type of OCCompilerSettingsEntity.compiler, holding nullable
    // executable and workingDir plus a nullable kindId.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerValue", 792717423)
    // Entry for the kindId type inside OCCompilerValue, a Serializable class with a single
    // non-null id String.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId", 203605304)
    // Entry for the switches value class, which wraps one List<String> property.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCSwitchesValue", 1154403365)
    // Entry for the defines value class, which wraps one List<String> property.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCDefinesValue", -370044041)
    // Entry for the features value class, whose single property is a list of non-null
    // OCCompilerFeature elements.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCFeaturesValue", 1532845012)
    // Entry for the abstract feature base described with AbstractClassMetadata; its five
    // subclasses get their own entries next.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature", 1594838752)
    // Entry for the feature subclass holding id, installPath and the Boolean isWslInstall. The
    // five subclass entries are listed alphabetically, while the metadata lists Text first.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Cuda", 1109046771)
    // Entry for the feature subclass whose value is a non-null Boolean.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Flag", -1138145501)
    // Entry for the feature subclass whose value is a non-null Short, the only Short property in
    // the metadata.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Size", -321828508)
    // Entry for the feature subclass whose value is a List<String>.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Switches", 892436278)
    // Entry for the feature subclass whose id and value are both non-null Strings.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCCompilerFeature\$Text", -852840691)
    // Entry for the headerSearchPaths value class, whose paths list holds non-null
    // OCHeaderSearchPathValue elements.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCHeaderSearchPathsValue", -556546211)
    // Entry for the header search path element with an Int flags and a String path.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCHeaderSearchPathValue", -42227850)
    // One entry serves both embedSearchPaths and moduleSearchPaths of the compiler settings
    // entity, because both use this class name with the same single paths list.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCPathsValue", 1626806007)
    // Entry for the implicitIncludes value class, which wraps a List<String> named urls.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCImplicitIncludesValue", -154257867)
    // Entry for the mappedIncludes value class, whose includes list holds non-null
    // OCMappedIncludeValue elements.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCMappedIncludesValue", -1969036390)
    // Entry for the mapped include element with non-null name and url Strings; it closes the types
    // reached from the compiler settings entity.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCMappedIncludeValue", 1791627637)
    // Entry for the second EntityMetadata registered above; the entries down to OCSourceDataValue
    // cover its nested value types.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCResolveConfigurationStorageEntity", 1639390077)
    // Entry for the variant value class, which wraps a List<String> named parts.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCVariantValue", -1833514980)
    // Entry for the enum used by fileSeparators, the only EnumClassMetadata in this object.
    addMetadataHash("com.jetbrains.cidr.lang.toolchains.CidrFileSeparators", 429166393)
    // Entry for the settings reference class used by defaultSettings and by each languageSettings
    // and sourceData element.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCSettingsRefValue", 326011200)
    // Entry for the languageSettings element type, which pairs an OCLanguageId with an
    // OCSettingsRefValue.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCLanguageSettingsValue", 336158176)
    // Entry for the language id class, described in three places: languageSettings,
    // enabledLanguages and sourceData.
    addMetadataHash("com.jetbrains.cidr.lang.OCLanguageId", 1865204767)
    // Entry for the sourceData element type, which has the same two property names and types as
    // OCLanguageSettingsValue.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCSourceDataValue", -438595818)
    // Entry for the third EntityMetadata registered above; it is followed by its id and moduleId
    // types.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientEntity", 104447199)
    // Entry for the client entity's symbolic id, which also has its own top-level addMetadata
    // call.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCWorkspaceClientId", 564897577)
    // Entry for the moduleId type, described inline with name and presentableName and declared as
    // a SymbolicEntityId.
    addMetadataHash("com.intellij.platform.workspace.jps.entities.ModuleId", 369441961)
    // Entry for the KnownClass used as the entitySource type of all three entities.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", -844014388)
    // Entry for the EntitySource implementation registered first in initializeMetadata.
    addMetadataHash("com.jetbrains.cidr.lang.workspace.model.OCStorageEntitySource", 2137154432)
    // Entry for the supertype named by OCCompilerSettingsId, OCWorkspaceClientId and ModuleId.
    addMetadataHash("com.intellij.platform.workspace.storage.SymbolicEntityId", 1774090349)
  }
}
