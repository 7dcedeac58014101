/*
 * Assigns each documentation entity kind a fixed integer id and builds a reverse lookup table from
 * ids to kinds once, when the companion object is first initialized.
 */
package com.jetbrains.cidr.documentation.search

// numeric ids of documentation entity kinds; findType maps an id back to its kind
enum class LanguageEntityType(val id: Int) {
  AllCollections(0),
  EntityCollection(1),
  CollectionGroup(2),
  ObjCCategory(3),
  Extension(4),
  LocalVariable(6),
  GlobalVariable(7),
  TypeAlias(8),
  AssociatedType(9),
  Function(10),
  Operator(11),
  Macro(12),
  Union(13),
  Enumeration(14),
  EnumerationCase(15),
  Structure(16),
  Class(17),
  Interface(18),
  Initializer(19),
  InstanceMethod(20),
  InstanceProperty(21),
  InstanceSubscript(22),
  InstanceVariable(23),
  TypeMethod(24),
  TypeProperty(25),
  BuildSetting(26),
  PropertyListKey(27),
  Article(28),
  SampleCode(29),
  HTTPRequest(30),
  DictionarySymbol(31),
  PropertyListKeyReference(32),
  Schema(33),
  CoreDocumentationEntity(34),
  HomepageEntity(35),
  OverviewEntity(36);

  companion object {
    /**
     * Filled in init from every constant keyed by its id; if two constants shared an id, the later
     * one in declaration order would be kept.
     */
    private val types: HashMap<Int, LanguageEntityType>

    init {
      types = hashMapOf()
      for (t in LanguageEntityType.values()) {
        types[t.id] = t
      }
    }

    /**
     * Returns null for any id with no constant, for example 5, which no constant uses.
     */
    fun findType(id: Int): LanguageEntityType? = types[id]
  }

}
