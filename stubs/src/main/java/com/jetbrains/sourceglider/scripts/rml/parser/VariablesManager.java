// Stand-in for the sourceglider data-flow engine's VariablesManager: the options, domain types, relations and
// domain variables in scope while an RML program is translated; it keeps what it is given.
package com.jetbrains.sourceglider.scripts.rml.parser;

import com.jetbrains.sourceglider.domains.DomainType;
import com.jetbrains.sourceglider.relations.RelationSignature;
import com.jetbrains.sourceglider.scripts.rml.DomainTypeReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class VariablesManager {
  private final Map<String, String[]> myOptions = new LinkedHashMap<>();
  private final Map<String, DomainType> myDomainTypes = new LinkedHashMap<>();
  private final Map<String, DomainTypeReference> myDomainTypeReferences = new HashMap<>();
  private final Map<String, RelationSignature> myRelations = new LinkedHashMap<>();
  private final Set<String> myInputRelations = new HashSet<>();
  private final Map<String, Map<String, String>> myOutputProperties = new HashMap<>();
  private final Map<String, DomainType> myDomains = new HashMap<>();
  private final Set<String> myUsedDomains = new HashSet<>();

  public void addOption(@NotNull String name, @NotNull String defaultValue, int type) {
    myOptions.put(name, new String[]{defaultValue, String.valueOf(type)});
  }

  public boolean containsOption(@NotNull String name) {
    return myOptions.containsKey(name);
  }

  public boolean containsDomainType(@NotNull String name) {
    return myDomainTypes.containsKey(name);
  }

  public void addDomainType(@NotNull String name, @NotNull DomainType type, @NotNull DomainTypeReference reference) {
    myDomainTypes.put(name, type);
    myDomainTypeReferences.put(name, reference);
  }

  public DomainType getDomainType(@NotNull String name) {
    return myDomainTypes.get(name);
  }

  public boolean containsRelation(@NotNull String name) {
    return myRelations.containsKey(name);
  }

  public void addInputRelation(@NotNull RelationSignature signature) {
    myRelations.put(signature.getName(), signature);
    myInputRelations.add(signature.getName());
  }

  public void addOutputRelation(@NotNull RelationSignature signature, @NotNull Map<String, String> properties) {
    myRelations.put(signature.getName(), signature);
    myOutputProperties.put(signature.getName(), properties);
  }

  public void addTempRelation(@NotNull RelationSignature signature) {
    myRelations.put(signature.getName(), signature);
  }

  /** The domain types of the relation's columns, or null for a relation not declared. */
  public DomainType @Nullable [] getRelation(@NotNull String name) {
    RelationSignature signature = myRelations.get(name);
    return signature == null ? null : signature.getTypes();
  }

  public boolean isInputRelation(@NotNull String name) {
    return myInputRelations.contains(name);
  }

  public boolean containsDomain(@NotNull String name) {
    return myDomains.containsKey(name);
  }

  public void addDomain(@NotNull String name, @NotNull DomainType type) {
    myDomains.put(name, type);
    myUsedDomains.remove(name);
  }

  public @Nullable DomainType getDomain(@NotNull String name) {
    myUsedDomains.add(name);
    return myDomains.get(name);
  }

  public boolean wasDomainUsed(@NotNull String name) {
    return myUsedDomains.contains(name);
  }

  public void removeDomain(@NotNull String name) {
    myDomains.remove(name);
    myUsedDomains.remove(name);
  }
}
