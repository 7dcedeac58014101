package com.jetbrains.cidr.lang.modulemap.serialization

/**
 * Identifies a module by qualified name, map index and header search root reference, with equality
 * over all three fields, so instances can serve as set or map keys.
 */
class ModuleReference private constructor() {
  lateinit var qualifiedName: String
    private set
  lateinit var headerSearchRootRef: HeadersSearchRootRef
    private set
  var mapIndex : Int = 0
    private set
  constructor(qualifiedName: String, mapIndex : Int, headerSearchRootRef : HeadersSearchRootRef) : this() {
    this.qualifiedName = qualifiedName
    this.headerSearchRootRef = headerSearchRootRef
    this.mapIndex = mapIndex
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as ModuleReference
    if (mapIndex != other.mapIndex) return false
    if (qualifiedName != other.qualifiedName) return false
    if (headerSearchRootRef != other.headerSearchRootRef) return false
    return true
  }

  /**
   * Folds the same three fields that equals compares, so equal references hash alike. For example,
   * two references with the same name and root whose map indexes are 1 and 2 give results that
   * differ by 1.
   */
  override fun hashCode(): Int {
    var result = qualifiedName.hashCode()
    result = 31 * result + headerSearchRootRef.hashCode()
    result = 31 * result + mapIndex
    return result
  }

  override fun toString(): String {
    return "ModuleReference(qualifiedName='$qualifiedName', headerSearchRootRef=$headerSearchRootRef, mapIndex=$mapIndex)"
  }

  companion object {
    /**
     * Returns an instance with qualifiedName and headerSearchRootRef unset, so hashCode and
     * toString throw until those fields are assigned.
     */
    fun createUninitialized(): ModuleReference =
      ModuleReference()
  }
}
