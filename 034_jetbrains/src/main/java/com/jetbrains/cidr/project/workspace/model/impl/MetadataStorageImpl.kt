/*
 * Describes the shape of the CIDR project workspace entities and their entity sources to the
 * workspace model storage, as trees of metadata objects built directly in code. initializeMetadata
 * builds one top-level description per type into a single reusable variable and passes each to the
 * base class's addMetadata at once. Nested property types are written out inline at every use, so
 * identical subtrees are constructed again each time they appear, such as the JpsFileEntitySource
 * hierarchy or ModuleId. initializeMetadataHash separately records a fixed integer against each of
 * a set of type names, which includes nested and supertype names as well as the registered types.
 * Neither override takes arguments or keeps state of its own; whatever they build lives only in
 * what the base class stores.
 */
package com.jetbrains.cidr.project.workspace.model.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtendableClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

/**
 * As a Kotlin object there is exactly one instance, and it declares no fields. Everything it
 * produces is handed to addMetadata and addMetadataHash from MetadataStorageBase, so this object
 * only supplies content, not storage or lookup.
 */
object MetadataStorageImpl : MetadataStorageBase() {
  /**
   * Registers thirteen top-level descriptions in a fixed sequence. First come two class-based
   * entity sources and two object-based ones, then nine entities in alphabetical order of simple
   * name. Each step builds one value into typeMetadata and passes it to addMetadata before the
   * next value is built. Types reachable only through a property, like ModuleId or the
   * JpsProjectConfigLocation subclasses, are not registered on their own here. They exist only
   * inside the tree of the type that uses them.
   */
  override fun initializeMetadata() {
    // Shared primitive descriptions reused across many properties; the second argument false marks
    // each as non-nullable, which agrees with the variable names. The Int value is used only for
    // the two fileNameId properties.
    val primitiveTypeIntNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("Int", false)
    // Used for baseDirectoryUrlString and projectFilePath in both JpsProjectConfigLocation
    // subclasses, and for name and presentableName wherever ModuleId is expanded.
    val primitiveTypeStringNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("String", false)
    // Serves only as the outer type of the three ParameterizedType list properties on
    // OCUserMarkedRootsEntity, each paired with a single non-nullable VirtualFileUrl element type.
    val primitiveTypeListNotNullable = ValueTypeMetadata.SimpleType.PrimitiveType("List", false)

    // Reassigned for every type below. Each value has to reach addMetadata before the next
    // assignment, because an overwritten value is dropped without any error and that type would
    // simply be absent from the storage.
    var typeMetadata: StorageTypeMetadata

    // OCEntityDummyModuleSource has two properties: internalSource and a nullable virtualFileUrl.
    // internalSource is typed as the abstract JpsFileEntitySource with three concrete subclasses
    // spelled out: FileInDirectory, JpsGlobalFileEntitySource and ExactFile. Inside
    // FileInDirectory, projectLocation names JpsProjectConfigLocation only as a KnownClass. Inside
    // ExactFile, the same type is expanded into its DirectoryBased and FileBased subclasses. Of
    // the three subclasses, only JpsGlobalFileEntitySource declares its virtualFileUrl nullable.
    // The four supertype names include DummyParentEntitySource, the one point where this source
    // differs from OCImportedModuleEntitySource.
    typeMetadata = FinalClassMetadata.ClassMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCEntityDummyModuleSource",
      listOf(
        OwnPropertyMetadata("internalSource",
          ValueTypeMetadata.SimpleType.CustomType(
            ExtendableClassMetadata.AbstractClassMetadata(
              "com.intellij.platform.workspace.jps.JpsFileEntitySource",
              listOf("com.intellij.platform.workspace.storage.EntitySource"),
              listOf(
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$FileInDirectory",
                  listOf(
                    OwnPropertyMetadata("directory",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("fileNameId", primitiveTypeIntNotNullable, false, false, false, false),
                    OwnPropertyMetadata("projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.jps.JpsProjectConfigLocation"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false)),
                  listOf("com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource")),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsGlobalFileEntitySource",
                  listOf(
                    OwnPropertyMetadata("file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true),
                      false, false, false, false)),
                  listOf("com.intellij.platform.workspace.jps.GlobalStorageEntitySource",
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource")),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$ExactFile",
                  listOf(
                    OwnPropertyMetadata("file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        ExtendableClassMetadata.AbstractClassMetadata(
                          "com.intellij.platform.workspace.jps.JpsProjectConfigLocation",
                          emptyList(),
                          listOf(
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$DirectoryBased",
                              listOf(
                                OwnPropertyMetadata("baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable,
                                  false, false, false, false),
                                OwnPropertyMetadata("ideaFolder",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("projectDir",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable,
                                  false, false, false, false)),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")),
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$FileBased",
                              listOf(
                                OwnPropertyMetadata("baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable,
                                  false, false, false, false),
                                OwnPropertyMetadata("iprFile",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("iprFileParent",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable,
                                  false, false, false, false)),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")))),
                        false),
                      false, false, false, false),
                    OwnPropertyMetadata("virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false)),
                  listOf("com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource")))),
            false),
          false, false, false, false),
        OwnPropertyMetadata("virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.jps.CustomModuleEntitySource",
        "com.intellij.platform.workspace.storage.DummyParentEntitySource",
        "com.intellij.platform.workspace.storage.EntitySource",
        "com.jetbrains.cidr.project.workspace.model.OCEntitySource"))
    // Only the outer class description is registered; the JpsFileEntitySource subtree nested in it
    // is reached through its internalSource property, not through a separate addMetadata call.
    addMetadata(typeMetadata)

    // OCImportedModuleEntitySource carries the same two properties and an internalSource tree
    // identical to the one above, rebuilt from new objects rather than shared. A change to either
    // tree needs the same change in the other for the two sources to stay described alike. The
    // supertype list has three names and leaves out DummyParentEntitySource.
    typeMetadata = FinalClassMetadata.ClassMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCImportedModuleEntitySource",
      listOf(
        OwnPropertyMetadata("internalSource",
          ValueTypeMetadata.SimpleType.CustomType(
            ExtendableClassMetadata.AbstractClassMetadata(
              "com.intellij.platform.workspace.jps.JpsFileEntitySource",
              listOf("com.intellij.platform.workspace.storage.EntitySource"),
              listOf(
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$FileInDirectory",
                  listOf(
                    OwnPropertyMetadata("directory",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("fileNameId", primitiveTypeIntNotNullable, false, false, false, false),
                    OwnPropertyMetadata("projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.jps.JpsProjectConfigLocation"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false)),
                  listOf("com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource")),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsGlobalFileEntitySource",
                  listOf(
                    OwnPropertyMetadata("file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true),
                      false, false, false, false)),
                  listOf("com.intellij.platform.workspace.jps.GlobalStorageEntitySource",
                    "com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource")),
                FinalClassMetadata.ClassMetadata(
                  "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$ExactFile",
                  listOf(
                    OwnPropertyMetadata("file",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false),
                    OwnPropertyMetadata("projectLocation",
                      ValueTypeMetadata.SimpleType.CustomType(
                        ExtendableClassMetadata.AbstractClassMetadata(
                          "com.intellij.platform.workspace.jps.JpsProjectConfigLocation",
                          emptyList(),
                          listOf(
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$DirectoryBased",
                              listOf(
                                OwnPropertyMetadata("baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable,
                                  false, false, false, false),
                                OwnPropertyMetadata("ideaFolder",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("projectDir",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable,
                                  false, false, false, false)),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")),
                            FinalClassMetadata.ClassMetadata(
                              "com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$FileBased",
                              listOf(
                                OwnPropertyMetadata("baseDirectoryUrl",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("baseDirectoryUrlString", primitiveTypeStringNotNullable,
                                  false, false, false, false),
                                OwnPropertyMetadata("iprFile",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("iprFileParent",
                                  ValueTypeMetadata.SimpleType.CustomType(
                                    FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                                  false, false, false, false),
                                OwnPropertyMetadata("projectFilePath", primitiveTypeStringNotNullable,
                                  false, false, false, false)),
                              listOf("com.intellij.platform.workspace.jps.JpsProjectConfigLocation")))),
                        false),
                      false, false, false, false),
                    OwnPropertyMetadata("virtualFileUrl",
                      ValueTypeMetadata.SimpleType.CustomType(
                        FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
                      false, false, false, false)),
                  listOf("com.intellij.platform.workspace.jps.JpsFileEntitySource",
                    "com.intellij.platform.workspace.jps.JpsProjectFileEntitySource",
                    "com.intellij.platform.workspace.storage.EntitySource")))),
            false),
          false, false, false, false),
        OwnPropertyMetadata("virtualFileUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.jps.CustomModuleEntitySource",
        "com.intellij.platform.workspace.storage.EntitySource",
        "com.jetbrains.cidr.project.workspace.model.OCEntitySource"))
    // Second registration; at this point both class-based sources have been added, each with its
    // own full copy of the nested JpsFileEntitySource hierarchy.
    addMetadata(typeMetadata)

    // OCUserMarkedRootsEntitySource is described as ObjectMetadata, not ClassMetadata, and its
    // only property is the nullable virtualFileUrl. Its single supertype is EntitySource. It is
    // the only one of the four sources whose supertype list omits OCEntitySource.
    typeMetadata = FinalClassMetadata.ObjectMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl",
        ValueTypeMetadata.SimpleType.CustomType(
          FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true),
        false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.EntitySource"))
    // Registers the user-marked roots source before the imported object source; nothing in this
    // method makes one registration depend on another.
    addMetadata(typeMetadata)

    // OCImportedEntitySource is another object source with just the nullable virtualFileUrl.
    // Unlike the user-marked one, it lists OCEntitySource beside EntitySource as a supertype.
    typeMetadata = FinalClassMetadata.ObjectMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource",
      listOf(OwnPropertyMetadata("virtualFileUrl",
        ValueTypeMetadata.SimpleType.CustomType(
          FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true),
        false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.EntitySource",
        "com.jetbrains.cidr.project.workspace.model.OCEntitySource"))
    // Last entity source; every registration after this describes a workspace entity through
    // EntityMetadata.
    addMetadata(typeMetadata)

    // HeaderSearchPathRootEntity has a non-null entitySource, a non-null url and a reference named
    // headerSearchPaths pointing at HeaderSearchPathsEntity. That reference is ONE_TO_MANY with
    // its second argument false. The matching roots property on HeaderSearchPathsEntity uses true
    // there, so the two entities describe opposite ends of one link. The data class name is a
    // plain string, so renaming that class is not caught by the Kotlin compiler here.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("headerSearchPaths",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity", false,
            ConnectionId.ConnectionType.ONE_TO_MANY, false),
          false, false, false, false),
        OwnPropertyMetadata("url",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.HeaderSearchPathRootEntityData",
      false)
    // Registered before HeaderSearchPathsEntity even though it refers to it; references name their
    // target by string, so neither entity has to be added first.
    addMetadata(typeMetadata)

    // HeaderSearchPathsEntity opens with entitySource and moduleId, the same two properties
    // SearchPathsEntity declares, and lists SearchPathsEntity among its supertypes. ModuleId is
    // expanded inline as a class with non-null name and presentableName and supertype
    // SymbolicEntityId. moduleId sets the last of its four flags true, which only moduleId and
    // excludeUrl properties do in this method. The roots property is the other end of the
    // headerSearchPaths reference on HeaderSearchPathRootEntity.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false)),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")),
            false),
          false, false, false, true),
        OwnPropertyMetadata("roots",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity", true,
            ConnectionId.ConnectionType.ONE_TO_MANY, false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.SearchPathsEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.HeaderSearchPathsEntityData",
      false)
    // HeaderSearchPathsEntity declares no extension properties, since its fourth constructor
    // argument is emptyList().
    addMetadata(typeMetadata)

    // ModuleSearchPathRootEntity mirrors HeaderSearchPathRootEntity property for property. The
    // reference is named moduleSearchPaths and targets ModuleSearchPathsEntity, again ONE_TO_MANY
    // with second argument false.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("moduleSearchPaths",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity", false,
            ConnectionId.ConnectionType.ONE_TO_MANY, false),
          false, false, false, false),
        OwnPropertyMetadata("url",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.ModuleSearchPathRootEntityData",
      false)
    // After this call both root entities are present; their path-list parents follow in the next
    // registration and in the header pair above.
    addMetadata(typeMetadata)

    // ModuleSearchPathsEntity mirrors HeaderSearchPathsEntity. It has the same inline ModuleId
    // with the last flag true, a roots reference whose second argument is true pointing back at
    // ModuleSearchPathRootEntity, and SearchPathsEntity as supertype.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false)),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")),
            false),
          false, false, false, true),
        OwnPropertyMetadata("roots",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity", true,
            ConnectionId.ConnectionType.ONE_TO_MANY, false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.SearchPathsEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.ModuleSearchPathsEntityData",
      false)
    // This is the third separate ModuleId tree built in this method, counting the one still to
    // come in SearchPathsEntity.
    addMetadata(typeMetadata)

    // OCExcludeEntity holds entitySource, a non-null excludeUrl with the last flag true, and
    // userMarkedRootsEntity, a ONE_TO_ABSTRACT_MANY reference to OCUserMarkedRootsEntity. It is
    // the only entity with an extension property. ocExcludes is attached to the type named in its
    // last argument, OCUserMarkedRootsEntity, and points back here with second argument true. That
    // gives the reverse direction, which OCUserMarkedRootsEntity's own property list does not
    // contain. Its trailing EntityMetadata flag is true, as it is for SearchPathsEntity. Those are
    // exactly the two entities that other entities name as a supertype.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("excludeUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
          false, false, false, true),
        OwnPropertyMetadata("userMarkedRootsEntity",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity", false,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY, false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      listOf(ExtPropertyMetadata(
        "ocExcludes",
        ValueTypeMetadata.EntityReference(
          "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity", true,
          ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY, false),
        false, false, false,
        "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity")),
      "com.jetbrains.cidr.project.workspace.model.impl.OCExcludeEntityData",
      true)
    // Registered before its two subtypes, though nothing in this method makes the subtypes depend
    // on that order.
    addMetadata(typeMetadata)

    // OCLibraryExcludeEntity repeats OCExcludeEntity's three properties exactly and adds
    // OCExcludeEntity as a supertype. It does not repeat the ocExcludes extension property, and
    // its trailing flag is false.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCLibraryExcludeEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("excludeUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
          false, false, false, true),
        OwnPropertyMetadata("userMarkedRootsEntity",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity", false,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY, false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCLibraryExcludeEntityData",
      false)
    // The library and source exclude entities differ only in their own name and their data class
    // name.
    addMetadata(typeMetadata)

    // OCSourceExcludeEntity has the same properties, supertypes and flags as
    // OCLibraryExcludeEntity. The abstract-many reference and ocExcludes on the base type are what
    // let either subtype appear under one OCUserMarkedRootsEntity.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCSourceExcludeEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("excludeUrl",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false),
          false, false, false, true),
        OwnPropertyMetadata("userMarkedRootsEntity",
          ValueTypeMetadata.EntityReference(
            "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity", false,
            ConnectionId.ConnectionType.ONE_TO_ABSTRACT_MANY, false),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity",
        "com.jetbrains.cidr.project.workspace.model.OCExcludeEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCSourceExcludeEntityData",
      false)
    // Both concrete exclude entities are now registered; the roots entity they point at comes
    // next.
    addMetadata(typeMetadata)

    // OCUserMarkedRootsEntity holds entitySource and three non-null lists of non-null
    // VirtualFileUrl: libraryRoots, excludedRoots and unexcludedRoots. Each list is built as a
    // fresh ParameterizedType over the shared List primitive. It declares no reference of its own;
    // its link to exclude entities exists only through the ocExcludes extension declared on
    // OCExcludeEntity.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("libraryRoots",
          ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable,
            listOf(ValueTypeMetadata.SimpleType.CustomType(
              FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))),
          false, false, false, false),
        OwnPropertyMetadata("excludedRoots",
          ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable,
            listOf(ValueTypeMetadata.SimpleType.CustomType(
              FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))),
          false, false, false, false),
        OwnPropertyMetadata("unexcludedRoots",
          ValueTypeMetadata.ParameterizedType(primitiveTypeListNotNullable,
            listOf(ValueTypeMetadata.SimpleType.CustomType(
              FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false))),
          false, false, false, false)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.OCUserMarkedRootsEntityData",
      false)
    // Registered after the exclude entities that reference it, which again works only because
    // references carry the target's name as a string.
    addMetadata(typeMetadata)

    // SearchPathsEntity declares just entitySource and moduleId. These are the two properties that
    // both concrete search path entities repeat at the start of their own lists. Its trailing flag
    // is true, like OCExcludeEntity's, and it lists only WorkspaceEntity as a supertype.
    typeMetadata = EntityMetadata(
      "com.jetbrains.cidr.project.workspace.model.SearchPathsEntity",
      listOf(
        OwnPropertyMetadata("entitySource",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false),
          false, false, false, false),
        OwnPropertyMetadata("moduleId",
          ValueTypeMetadata.SimpleType.CustomType(
            FinalClassMetadata.ClassMetadata(
              "com.intellij.platform.workspace.jps.entities.ModuleId",
              listOf(
                OwnPropertyMetadata("name", primitiveTypeStringNotNullable, false, false, false, false),
                OwnPropertyMetadata("presentableName", primitiveTypeStringNotNullable, false, false, false, false)),
              listOf("com.intellij.platform.workspace.storage.SymbolicEntityId")),
            false),
          false, false, false, true)),
      listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"),
      emptyList(),
      "com.jetbrains.cidr.project.workspace.model.impl.SearchPathsEntityData",
      true)
    // Final registration; the method returns nothing, and what it built is reachable only through
    // the base class.
    addMetadata(typeMetadata)
  }

  /**
   * Records twenty-four name-to-integer pairs, in an order unrelated to the registration order
   * above. The integers are fixed literals; this method does not derive them from the metadata
   * trees built in initializeMetadata, so editing a tree leaves them as they are. Some names seen
   * above get no entry: CustomModuleEntitySource, DummyParentEntitySource,
   * GlobalStorageEntitySource, WorkspaceEntity, SymbolicEntityId and VirtualFileUrl.
   */
  override fun initializeMetadataHash() {
    // The ten entity names come first here, in the same alphabetical order used for their
    // registrations, with ModuleId placed between the header and module pairs.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity", 472567452)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.HeaderSearchPathsEntity", -2139628152)
    // ModuleId gets a single entry even though initializeMetadata builds three separate ModuleId
    // trees.
    addMetadataHash("com.intellij.platform.workspace.jps.entities.ModuleId", 369441961)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.ModuleSearchPathRootEntity", 1983948316)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.ModuleSearchPathsEntity", 1743726249)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCExcludeEntity", 1860882717)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCLibraryExcludeEntity", -878545646)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCSourceExcludeEntity", 126466994)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity", 732815819)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.SearchPathsEntity", -1722064689)
    // EntitySource appears above only as a KnownClass for entitySource properties and as a
    // supertype name, yet it is given an entry alongside the registered types.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", 2022474199)
    // The entity source types and their nested JPS types follow from here to the end.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCEntityDummyModuleSource", 1996603561)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsFileEntitySource", -132164193)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsGlobalFileEntitySource", -1975614804)
    // JpsProjectFileEntitySource occurs above only inside supertype lists, never as a described
    // class, but still receives an entry.
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectFileEntitySource", 1697597780)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$ExactFile", -334920619)
    // JpsProjectConfigLocation and its two subclasses each get an entry. In the metadata they
    // appear only nested under ExactFile, or as a KnownClass under FileInDirectory.
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectConfigLocation", 177981895)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$DirectoryBased", -819480181)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectConfigLocation\$FileBased", 1907997113)
    addMetadataHash("com.intellij.platform.workspace.jps.JpsProjectFileEntitySource\$FileInDirectory", -960772242)
    // OCEntitySource, like JpsProjectFileEntitySource, appears above only as a supertype name.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCEntitySource", -559914409)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource", 1635853052)
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCImportedModuleEntitySource", -1110024280)
    // Last entry; the user-marked roots source is hashed here like the other three sources, even
    // though it is the one that does not list OCEntitySource as a supertype.
    addMetadataHash("com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntitySource", 695955510)
  }
}
