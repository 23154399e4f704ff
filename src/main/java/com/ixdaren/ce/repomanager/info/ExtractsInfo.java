/*
 * Represents one extracts YAML file inside a type directory. The constructor splits the path,
 * resolves or creates the parent TypeInfo through Repo, and registers itself as that parent's
 * child. processSelf loads the YAML, and isAvailable turns true once a load succeeds. The flag
 * phase marks the file as unused when no entity in the requirements graph points to it.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.ExtractsFile;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ExtractsInfo extends AnyInfo {
  private final String path;
  private final String type;
  private final String file;
  private YamlFile<ExtractsFile> yamlFile;

  public ExtractsInfo(Repo repo, String path) {
    super(repo);
    this.path = path;

    String[] split = path.split("/");
    // The leading slash yields an empty first element, so "/type/foo/bar.extracts.yaml" splits
    // into ["", "type", "foo", "bar.extracts.yaml"], giving type "foo" and file
    // "bar.extracts.yaml"; only the segment count is checked.
    Preconditions.checkArgument(split.length == 4, "Incorrect path for extracts, expected '/type/{type}/{file}.extracts.yaml', got '%s'", path);
    type = split[2];
    file = split[3];

    TypeInfo parent;
    try {
      parent = repo.typeInfo(repo.fs().parentPath(path));
    } catch (DirException e) {
      // Wraps the unchecked DirException so the failure names the extract path.
      throw new RuntimeException("Extract's " + path + " parent can't be created", e);
    }
    repo.addParentChild(parent, this);
  }

  @Override
  protected boolean processSelfInternal() {
    boolean changed = false;

    YamlFile<ExtractsFile> newYamlFile;
    try {
      newYamlFile = new YamlFile<>(getRepo(), this, path, ExtractsFile.class);
    } catch (IOException e) {
      throw new RuntimeException("Can't read extract file " + path + " can not proceed further", e);
    }

    // Objects.equals also covers the first load, when yamlFile is still null; the field is
    // replaced and a change is reported only when the loaded content compares unequal.
    if (!Objects.equals(yamlFile, newYamlFile)) {
      changed = true;
      yamlFile = newYamlFile;
    }

    return changed;
  }

  @Override
  protected boolean processReferencesInternal() throws IOException {
    return false;
  }

  @Override
  public boolean processFlagsInternal() {
    Set<Flag> flags = new HashSet<>();

    // getFromList gives the entities that have a requirement edge pointing at this extract.
    Collection<AnyInfo> referencing = getRepo().requirements().getFromList(this);
    if (referencing.isEmpty()) {
      flags.add(Flag.NOT_USED_EXTRACTS_FILE);
    }

    return setFlags(flags);
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean isAvailable() {
    return yamlFile != null;
  }

  public String getType() {
    return type;
  }

  public String getFile() {
    return file;
  }

  public YamlFile<ExtractsFile> getYamlFile() {
    return yamlFile;
  }

  @Override
  public String toString() {
    return "ExtractsInfo " + path;
  }
}
