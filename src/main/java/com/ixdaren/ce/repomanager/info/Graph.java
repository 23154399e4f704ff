/*
 * Stores a directed many-to-many relation between entities, indexed both ways by two HashMultimaps
 * that are always updated together. Every edge write and every typed lookup is checked against a
 * whitelist of (from class, to class) pairs. Pairs are registered through the chainable
 * addValidRelationship, so they must be in place before edges are added. fromName and toName
 * appear only in error messages.
 */
package com.ixdaren.ce.repomanager.info;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class Graph {
  private final String fromName;
  private final String toName;

  private final Multimap<AnyInfo, AnyInfo> fromTo = HashMultimap.create();
  private final Multimap<AnyInfo, AnyInfo> toFrom = HashMultimap.create();

  private final Multimap<Class<? extends AnyInfo>, Class<? extends AnyInfo>> validRelationships = HashMultimap.create();

  public Graph(String fromName, String toName) {
    this.fromName = fromName;
    this.toName = toName;
  }

  private void validate(Class<? extends AnyInfo> fromClass, Class<? extends AnyInfo> toClass) {
    boolean found = false;
    // A linear scan with exact class equality, so a subclass of a registered class does not match.
    for (Map.Entry<Class<? extends AnyInfo>, Class<? extends AnyInfo>> entry : validRelationships.entries()) {
      if (fromClass.equals(entry.getKey()) && toClass.equals(entry.getValue())) {
        found = true;
        break;
      }
    }
    if (!found) {
      throw new IllegalArgumentException("Unsupported " + fromName + "-" + toName + " relationship. " + fromName + ": " + fromClass + "; " + toName + ": " + toClass);
    }
  }

  public Graph addValidRelationship(Class<? extends AnyInfo> fromClass, Class<? extends AnyInfo> toClass) {
    validRelationships.put(fromClass, toClass);
    return this;
  }

  public Graph add(AnyInfo from, AnyInfo to) {
    // HashMultimap ignores a pair it already holds, so adding the same edge twice keeps one edge.
    validate(from.getClass(), to.getClass());

    fromTo.put(from, to);
    toFrom.put(to, from);

    return this;
  }


  public boolean set(AnyInfo from, Set<AnyInfo> toList) {
    for (AnyInfo to : toList) {
      // Every target is validated before any change, so one bad class throws and leaves the graph
      // untouched.
      validate(from.getClass(), to.getClass());
    }

    // Copied because Multimap.get returns a live view, which the removals below would otherwise
    // change during iteration.
    Set<AnyInfo> toListBeforeUpdate = ImmutableSet.copyOf(fromTo.get(from));
    if (toListBeforeUpdate.equals(toList)) {
      return false;
    }

    // Replaces all edges from this entity. Going from {a, b} to {b, c} removes a and b and then
    // adds b and c, and returns true; an identical set returns false.
    for (AnyInfo to : toListBeforeUpdate) {
      fromTo.remove(from, to);
      toFrom.remove(to, from);
    }
    for (AnyInfo to : toList) {
      fromTo.put(from, to);
      toFrom.put(to, from);
    }

    return true;
  }

  @SuppressWarnings("unchecked")
  public <T extends AnyInfo> Collection<T> getFromList(AnyInfo to, Class<T> fromClass) {
    validate(fromClass, to.getClass());
    // Keeps only sources of exactly the given class and returns them as a new Set.
    return toFrom.get(to).stream().filter(from -> fromClass.equals(from.getClass())).map(from -> (T) from).collect(Collectors.toSet());
  }

  public Collection<AnyInfo> getFromList(AnyInfo to) {
    // Unvalidated and untyped; Multimap.get returns a live view, which is empty rather than null
    // when there are no edges.
    return toFrom.get(to);
  }

  @SuppressWarnings("unchecked")
  public <T extends AnyInfo> Collection<T> getToList(AnyInfo from, Class<T> toClass) {
    validate(from.getClass(), toClass);
    return fromTo.get(from).stream().filter(to -> toClass.equals(to.getClass())).map(to -> (T) to).collect(Collectors.toSet());
  }

  public Collection<AnyInfo> getToList(AnyInfo from) {
    return fromTo.get(from);
  }
}
