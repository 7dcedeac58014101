/*
 * Describes the project workspace model under com.jetbrains.cidr.project.workspace.model to the
 * platform's workspace-storage metadata registry. There is one metadata record per entity and per
 * entity-source type, followed by one integer per class name. The object fills the registry it
 * inherits from MetadataStorageBase through two hook methods. initializeMetadata builds literal
 * nested trees of class, object, entity and property descriptors and passes each tree to
 * addMetadata. initializeMetadataHash pairs fully qualified names with integer literals through
 * addMetadataHash. Nothing is derived at run time, and the same name strings key both methods.
 */
package com.jetbrains.cidr.project.workspace.model.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtendableClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

/**
 * A Kotlin object, so exactly one instance exists. It declares no fields of its own; all
 * registered data goes through the inherited addMetadata and addMetadataHash calls made from the
 * two overrides below.
 */
object MetadataStorageImpl : MetadataStorageBase() {

  /**
   * Makes thirteen addMetadata calls in a fixed order: two entity-source classes, two
   * entity-source objects and nine workspace entities. Each call receives a self-contained tree.
   * Nested value types such as the JpsFileEntitySource hierarchy or ModuleId are written out again
   * inside every record that uses them rather than shared between records. ModuleId alone is
   * spelled out four times, so a change to such a type has to be made consistently in every copy.
   */
  override fun initializeMetadata() {
    // Shared primitive descriptor passed with false as its second argument. fileNameId in
    // FileInDirectory is the only Int property, and it occurs once in each of the two
    // module-source records.
    val primitiveTypeIntNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Int", false)
    // Used for every String property: baseDirectoryUrlString and projectFilePath in both
    // project-config-location variants, and name and presentableName in each inline ModuleId
    // description.
    val primitiveTypeStringNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("String", false)
    // The bare List type never stands alone below. It is the container of each ParameterizedType
    // for the three VirtualFileUrl root lists of OCUserMarkedRootsEntity, where the element type
    // is passed as the single type argument.
    val primitiveTypeListNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("List", false)

    // OCEntityDummyModuleSource is a final class with two properties. internalSource is typed as
    // the abstract JpsFileEntitySource, whose three concrete subclasses FileInDirectory,
    // JpsGlobalFileEntitySource and ExactFile are each listed with their own properties and
    // supertypes. Inside FileInDirectory, projectLocation is only named through KnownClass; inside
    // ExactFile, the same JpsProjectConfigLocation is expanded into its DirectoryBased and
    // FileBased variants. The closing list names four supertypes. Including
    // DummyParentEntitySource is the only difference from the OCImportedModuleEntitySource record
    // that follows.
    addMetadata(FinalClassMetadata.ClassMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCEntityDummyModuleSource",
      listOf(
        OwnPropertyMetadata(
          "internalSource",
          ValueTypeMetadata.SimpleType.CustomType(
            ExtendableClassMetadata.AbstractClassMetadata(
              "com.intellij.platform.workspace.jps.JpsFileEntitySource",
              listOf("com.intellij.platform.workspace.storage.EntitySource"),
              listOf(
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$FileInDirectory",
                  listOf(
                    OwnPropertyMetadata(
                      "directory",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata("fileNameId", primitiveTypeIntNotNullable, false, false, false, false),
                    OwnPropertyMetadata(
                      "projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.jps.JpsProjectConfigLocation"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                  ),
                  listOf(
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource",
                  )
                ),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsGlobalFileEntitySource",
                  listOf(
                    OwnPropertyMetadata(
                      "file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        true
                      ),
                      false, false, false, false
                    ),
                  ),
                  listOf(
                    "com.intellij.platform.workspace.jps.GlobalStorageEntitySource",
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource",
                  )
                ),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$ExactFile",
                  listOf(
                    OwnPropertyMetadata(
                      "file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        ExtendableClassMetadata.AbstractClassMetadata(
                          "com.intellij.platform.workspace.jps.JpsProjectConfigLocation",
                          emptyList(),
                          listOf(
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$DirectoryBased",
                              listOf(
                                OwnPropertyMetadata(
                                  "baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata(
                                  "ideaFolder",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata(
                                  "projectDir",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable, false, false, false, false),
                              ),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")
                            ),
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$FileBased",
                              listOf(
                                OwnPropertyMetadata(
                                  "baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata(
                                  "iprFile",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata(
                                  "iprFileParent",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable, false, false, false, false),
                              ),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")
                            ),
                          )
                        ),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                  ),
                  listOf(
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource",
                  )
                ),
              )
            ),
            false
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            true
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.jps.CustomModuleEntitySource",
        "com.intellij.platform.workspace.storage.DummyParentEntitySource",
        "com.intellij.platform.workspace.storage.EntitySource",
        "com.jetbrains.cidr.project.workspace.model.OCEntitySource",
      )
    ))
    // OCImportedModuleEntitySource has a property tree identical to the record above:
    // internalSource over the same three JpsFileEntitySource subclasses, and a virtualFileUrl
    // whose type flag is true. Its supertype list has three names, with DummyParentEntitySource
    // left out. The two nested Jps trees are separate literals, so an edit to one belongs in the
    // other as well.
    addMetadata(FinalClassMetadata.ClassMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCImportedModuleEntitySource",
      listOf(
        OwnPropertyMetadata(
          "internalSource",
          ValueTypeMetadata.SimpleType.CustomType(
            ExtendableClassMetadata.AbstractClassMetadata(
              "com.intellij.platform.workspace.jps.JpsFileEntitySource",
              listOf("com.intellij.platform.workspace.storage.EntitySource"),
              listOf(
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$FileInDirectory",
                  listOf(
                    OwnPropertyMetadata(
                      "directory",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata("fileNameId", primitiveTypeIntNotNullable, false, false, false, false),
                    OwnPropertyMetadata(
                      "projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.jps.JpsProjectConfigLocation"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                  ),
                  listOf(
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource",
                  )
                ),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsGlobalFileEntitySource",
                  listOf(
                    OwnPropertyMetadata(
                      "file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        true
                      ),
                      false, false, false, false
                    ),
                  ),
                  listOf(
                    "com.intellij.platform.workspace.jps.GlobalStorageEntitySource",
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource",
                  )
                ),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$ExactFile",
                  listOf(
                    OwnPropertyMetadata(
                      "file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        ExtendableClassMetadata.AbstractClassMetadata(
                          "com.intellij.platform.workspace.jps.JpsProjectConfigLocation",
                          emptyList(),
                          listOf(
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$DirectoryBased",
                              listOf(
                                OwnPropertyMetadata(
                                  "baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata(
                                  "ideaFolder",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata(
                                  "projectDir",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable, false, false, false, false),
                              ),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")
                            ),
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$FileBased",
                              listOf(
                                OwnPropertyMetadata(
                                  "baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable, false, false, false, false),
                                OwnPropertyMetadata(
                                  "iprFile",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata(
                                  "iprFileParent",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                                    false
                                  ),
                                  false, false, false, false
                                ),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable, false, false, false, false),
                              ),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")
                            ),
                          )
                        ),
                        false
                      ),
                      false, false, false, false
                    ),
                    OwnPropertyMetadata(
                      "virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
                        false
                      ),
                      false, false, false, false
                    ),
                  ),
                  listOf(
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource",
                  )
                ),
              )
            ),
            false
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            true
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.jps.CustomModuleEntitySource",
        "com.intellij.platform.workspace.storage.EntitySource",
        "com.jetbrains.cidr.project.workspace.model.OCEntitySource",
      )
    ))
    // Registered with ObjectMetadata rather than ClassMetadata, matching
    // OCUserMarkedRootsEntitySource as a Kotlin object. Its single property, virtualFileUrl,
    // passes true on its VirtualFileUrl type, whereas the file and directory fields inside the Jps
    // sources pass false. The supertype list holds only EntitySource; OCEntitySource is not among
    // them.
    addMetadata(FinalClassMetadata.ObjectMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntitySource",
      listOf(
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
        "com.intellij.platform.workspace.storage.EntitySource",
      )
    ))
    // OCImportedEntitySource is also an object with only virtualFileUrl. Unlike the previous
    // object, its supertype list includes OCEntitySource next to EntitySource.
    addMetadata(FinalClassMetadata.ObjectMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource",
      listOf(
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
        "com.intellij.platform.workspace.storage.EntitySource",
        "com.jetbrains.cidr.project.workspace.model.OCEntitySource",
      )
    ))
    // HeaderSearchPathRootEntity has three properties. headerSearchPaths refers to
    // HeaderSearchPathsEntity across a ONE_TO_MANY link with false as the second EntityReference
    // argument. The roots property of that entity carries true for the same link, so the two
    // records describe one connection from its two ends. The final false matches every entity that
    // no other entity names as a supertype. HeaderSearchPathRootEntityData is the data class name
    // stored with the record.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "headerSearchPaths",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity",
            false,
            ConnectionId.ConnectionType.ONE_TO_MANY,
            false
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "url",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            false
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.HeaderSearchPathRootEntityData",
      false
    ))
    // HeaderSearchPathsEntity lists SearchPathsEntity as a supertype. Its property list therefore
    // repeats that entity's entitySource and moduleId before adding its own roots. moduleId is a
    // ModuleId value described inline with two String fields and the SymbolicEntityId supertype.
    // It is one of the properties whose last flag is true, the others being the remaining moduleId
    // copies and excludeUrl. roots is the side of the ONE_TO_MANY link whose second argument is
    // true.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
              ),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
            ),
            false
          ),
          false, false, false, true
        ),
        OwnPropertyMetadata(
          "roots",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity",
            true,
            ConnectionId.ConnectionType.ONE_TO_MANY,
            false
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.SearchPathsEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.HeaderSearchPathsEntityData",
      false
    ))
    // ModuleSearchPathRootEntity mirrors HeaderSearchPathRootEntity. The link is renamed
    // moduleSearchPaths and aimed at ModuleSearchPathsEntity with the same ONE_TO_MANY type and
    // argument values. The url descriptor is the same non-null VirtualFileUrl type, written on one
    // line here.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "moduleSearchPaths",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity",
            false,
            ConnectionId.ConnectionType.ONE_TO_MANY,
            false
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "url",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.ModuleSearchPathRootEntityData",
      false
    ))
    // ModuleSearchPathsEntity has the same shape as HeaderSearchPathsEntity: a SearchPathsEntity
    // subtype with entitySource, a flagged moduleId and a roots link. Its roots target
    // ModuleSearchPathRootEntity instead. The header and module search-path trees are therefore
    // distinct entity kinds that share one supertype but never reference each other.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
              ),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
            ),
            false
          ),
          false, false, false, true
        ),
        OwnPropertyMetadata(
          "roots",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity",
            true,
            ConnectionId.ConnectionType.ONE_TO_MANY,
            false
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.SearchPathsEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.ModuleSearchPathsEntityData",
      false
    ))
    // OCExcludeEntity is one of only two records whose final argument is true, the other being
    // SearchPathsEntity. Both are exactly the names that other entities list as a supertype.
    // excludeUrl sets the last property flag. userMarkedRootsEntity links to
    // OCUserMarkedRootsEntity with ONE_TO_ABSTRACT_MANY, and its fourth EntityReference argument
    // is true here and in the two subtype copies, while every other reference in this file passes
    // false.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "excludeUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            false
          ),
          false, false, false, true
        ),
        OwnPropertyMetadata(
          "userMarkedRootsEntity",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity",
            false,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY,
            true
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCExcludeEntityData",
      true
    ))
    // OCLibraryExcludeEntity declares no properties beyond its supertype's. Its three descriptors
    // repeat the OCExcludeEntity ones exactly, including the set flag on excludeUrl and the
    // ONE_TO_ABSTRACT_MANY back link. What sets it apart is the supertype entry naming
    // OCExcludeEntity, its own data class name and a final false.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCLibraryExcludeEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "excludeUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            false
          ),
          false, false, false, true
        ),
        OwnPropertyMetadata(
          "userMarkedRootsEntity",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity",
            false,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY,
            true
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCLibraryExcludeEntityData",
      false
    ))
    // OCSourceExcludeEntity is the second OCExcludeEntity subtype. Apart from its own name and
    // data class, its record matches OCLibraryExcludeEntity exactly, so the metadata tells the two
    // exclude kinds apart only by entity type.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCSourceExcludeEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "excludeUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"),
            false
          ),
          false, false, false, true
        ),
        OwnPropertyMetadata(
          "userMarkedRootsEntity",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity",
            false,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY,
            true
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCSourceExcludeEntityData",
      false
    ))
    // OCUserMarkedRootsEntity carries six properties. Besides entitySource and the flagged
    // moduleId, sourceRoots, libraryRoots and excludedRoots are each a List of non-null
    // VirtualFileUrl built from the shared List primitive. unexcludedRoots is the end of the
    // ONE_TO_ABSTRACT_MANY link whose second argument is true, matching userMarkedRootsEntity on
    // the exclude entities. Its target is named as OCExcludeEntity itself rather than either
    // subtype.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
              ),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
            ),
            false
          ),
          false, false, false, true
        ),
        OwnPropertyMetadata(
          "sourceRoots",
          ValueTypeMetadata.ParameterizedType(
            primitiveTypeListNotNullable,
            listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "libraryRoots",
          ValueTypeMetadata.ParameterizedType(
            primitiveTypeListNotNullable,
            listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "excludedRoots",
          ValueTypeMetadata.ParameterizedType(
            primitiveTypeListNotNullable,
            listOf(ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))
          ),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "unexcludedRoots",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity",
            true,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY,
            false
          ),
          false, false, false, false
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCUserMarkedRootsEntityData",
      false
    ))
    // SearchPathsEntity, the common supertype of both search-path entities, holds only
    // entitySource and the flagged moduleId. Like OCExcludeEntity it ends with true. It is
    // registered last, after the two subtypes that name it, so the order of addMetadata calls here
    // does not follow the type hierarchy.
    addMetadata(EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.SearchPathsEntity",
      listOf(
        OwnPropertyMetadata(
          "entitySource",
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false
        ),
        OwnPropertyMetadata(
          "moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false),
              ),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")
            ),
            false
          ),
          false, false, false, true
        ),
      ),
      listOf(
        "com.intellij.platform.workspace.storage.WorkspaceEntity",
      ),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.SearchPathsEntityData",
      true
    ))
  }
  /**
   * Makes 24 addMetadataHash calls, each pairing a fully qualified name with an integer literal;
   * nothing is computed here. The nine entities come first, in the same order as in
   * initializeMetadata. Next come ModuleId and EntitySource, then the entity-source classes along
   * with the Jps types nested in them. Some names here, such as OCEntitySource and
   * JpsProjectFileEntitySource, appear in initializeMetadata only inside supertype lists, never as
   * records of their own.
   */
  override fun initializeMetadataHash() {
    // The entity block starts here, one entry per EntityMetadata record, keyed by the same string
    // passed as that record's first argument.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity", 472567452)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity", -2139628152)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity", 1983948316)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity", 1743726249)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCExcludeEntity", -1696060345)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCLibraryExcludeEntity", 2073884577)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCSourceExcludeEntity", -664642303)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity", 1733876629)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.SearchPathsEntity", -1722064689)
    // ModuleId gets a single entry even though its description is written out four times in
    // initializeMetadata.
    addMetadataHash("com.intellij.platform.workspace.jps.entities.ModuleId", 369441961)
    // EntitySource is the declared type of every entitySource property, and above it appears only
    // as a KnownClass reference.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", 2022474199)
    // The entity-source block starts here: the dummy module source first, then each class from the
    // JpsFileEntitySource hierarchy nested in its internalSource, each listed once.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCEntityDummyModuleSource", 1996603561)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsFileEntitySource", -132164193)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsGlobalFileEntitySource", -1975614804)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectFileEntitySource", 1697597780)
    // Nested class names keep the dollar separator, escaped in the Kotlin string the same way as
    // in initializeMetadata, so each key matches its record name character for character.
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$ExactFile", -334920619)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectConfigLocation", 177981895)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$DirectoryBased", -819480181)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$FileBased", 1907997113)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$FileInDirectory", -960772242)
    // OCEntitySource is listed as a supertype of both module-source classes and of
    // OCImportedEntitySource, but not of OCUserMarkedRootsEntitySource.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCEntitySource", 531057313)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource", 1635853052)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCImportedModuleEntitySource", -1110024280)
    // OCUserMarkedRootsEntitySource closes the list and is the only registered source whose
    // supertypes name EntitySource alone.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntitySource", 695955510)
  }
}
