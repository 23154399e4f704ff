/*
 * Base type for every entity the repository manager tracks. Each instance belongs to one Repo,
 * which holds the shared state: parent and child links, the requirements graph, the flag registry
 * and the map of used files. The methods here read and write that state through Repo. Processing
 * has three phases supplied by subclasses. processSelf and processFlags run at most once per
 * instance, while processReferences runs on every call. Flags are kept in the instance and
 * mirrored into Repo by setFlags.
 */
package com.ixdaren.ce.repomanager.info;

import com.google.api.client.util.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Information object that represents any kind of entity used in the repository processing. "Any" is a shorthand for "anything"
 */
public abstract class AnyInfo {
  private final Repo repo;
  private boolean selfProcessed;
  private boolean flagsProcessed;

  /**
   * Shared with callers: getFlags returns this same set, not a copy.
   */
  private Set<Flag> flags = Sets.newHashSet();

  protected AnyInfo(Repo repo) {
    this.repo = repo;
  }

  public final Repo getRepo() {
    return repo;
  }

  public abstract String getPath();

  public abstract boolean isAvailable();

  public static Map<Emoji, Integer> countFlags(List<Flag> flags) {
    // Keys are sorted by Emoji ordinal, so the map follows the enum's declaration order; for
    // example, [EMPTY_FOLDER, WIP_POLICY, NO_FOLDER_YAML] gives {RED_FLAG=2, ORANGE_FLAG=1}.
    Map<Emoji, Integer> out = new TreeMap<>(Comparator.comparing(Enum::ordinal));
    for (Flag flag : flags) {
      out.putIfAbsent(flag.getEmoji(), 0);
      out.put(flag.getEmoji(), out.get(flag.getEmoji()) + 1);
    }

    return out;
  }

  public static Set<Emoji> uniqueTags(Set<Flag> flags) {
    // Several flags can share one emoji, so duplicates collapse here, and the result uses the same
    // ordinal order as countFlags.
    return flags.stream().map(Flag::getEmoji).collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Enum::ordinal))));
  }

  public final boolean setFlags(Set<Flag> flagsIn) {
    // If the flags are unchanged, the method returns false without touching Repo; otherwise every
    // old flag is unregistered before the new ones are registered, so Repo's registry matches this
    // set.
    if (flags.equals(flagsIn)) {
      return false;
    }

    for (Flag flag : flags) {
      repo.removeFlag(this, flag);
    }
    flags.clear();
    flags.addAll(flagsIn);
    for (Flag flag : flagsIn) {
      repo.addFlag(this, flag);
    }

    return true;
  }

  public final Set<Flag> getFlags() {
    return flags;
  }

  public final List<Flag> getFlagsIncludeChildren() {
    // Builds a List, not a Set, so a flag present on several descendants is counted once per
    // occurrence when the result is passed to countFlags.
    List<Flag> out = new ArrayList<>(getFlags());
    for (AnyInfo child : getChildren()) {
      out.addAll(child.getFlagsIncludeChildren());
    }
    // Entities this one requires are folded in the same way as children, recursively through their
    // own children and requirements.
    for (AnyInfo child : repo.requirements().getToList(this)) {
      out.addAll(child.getFlagsIncludeChildren());
    }

    return out;
  }

  @Nonnull
  public final AnyInfo getParent() {
    AnyInfo parent = repo.getParent(this);
    if (parent == null) {
      throw new IllegalStateException("'null' is not a valid parent. RootInfo should be set for " + this);
    }
    return parent;
  }

  public final Collection<? extends AnyInfo> getChildren() {
    return repo.getChildren(this);
  }

  public final <T extends AnyInfo> Collection<T> getChildren(Class<T> childClass) {
    return repo.getChildren(this, childClass);
  }

  public final boolean isSelfProcessed() {
    return selfProcessed;
  }

  public final boolean processSelf() throws IOException {
    if (selfProcessed) {
      return false;
    }
    // selfProcessed is set only after processSelfInternal returns normally; if it throws, the flag
    // stays false and the next call tries again.
    boolean changed = processSelfInternal();
    selfProcessed = true;
    return changed;
  }

  protected abstract boolean processSelfInternal() throws IOException;

  public final boolean processReferences() throws IOException {
    // No once-only guard here, unlike processSelf and processFlags.
    return processReferencesInternal();
  }

  protected abstract boolean processReferencesInternal() throws IOException;

  public final boolean isFlagsProcessed() {
    return flagsProcessed;
  }

  public final boolean processFlags() throws IOException {
    if (flagsProcessed) {
      return false;
    }
    boolean changed = processFlagsInternal();
    flagsProcessed = true;
    return changed;
  }

  protected abstract boolean processFlagsInternal();

  public final Set<String> getUsedFilesCascade() {
    Set<String> out = new TreeSet<>();
    // Collects the used-file keys whose mapped owner equals this entity, then adds the files of
    // children and required entities; the TreeSet removes duplicates and sorts the paths.
    repo.getUsedFiles().entrySet().stream().filter(e -> equals(e.getValue())).map(Map.Entry::getKey).forEach(out::add);
    for (AnyInfo child : getChildren()) {
      out.addAll(child.getUsedFilesCascade());
    }
    for (AnyInfo required : repo.requirements().getToList(this)) {
      out.addAll(required.getUsedFilesCascade());
    }

    return out;
  }

  @Override
  public abstract String toString();
}
