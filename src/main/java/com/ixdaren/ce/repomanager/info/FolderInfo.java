/*
 * Represents a directory that holds a folder.yaml file. The constructor checks for that file,
 * claims the directory in Repo and links itself under a parent that Repo resolves to a folder or
 * the root. processSelf reloads the YAML and rebuilds the child set by trying each subdirectory
 * first as a policy, then as a folder. The flag phase reports a missing YAML or no children, and
 * getPolicyCount totals the policies in the subtree.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.Folder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * General information about a folder in our structure, i.e. a directory that contains a folder.yaml file
 */
public final class FolderInfo extends AnyInfo {
  private final String path;
  @Nullable
  private YamlFile<Folder> yamlFile;

  public FolderInfo(Repo repo, String path) throws DirException {
    super(repo);
    // The check runs before anything is registered, so a directory without folder.yaml throws
    // DirException and leaves Repo unchanged.
    if (!getRepo().fs().exists(path + "/folder.yaml")) {
      throw new DirException(path, getClass());
    }

    repo.setDirOwner(path, this);

    // Resolving the parent path through Repo can create ancestor folders the same way, up to the
    // root.
    AnyInfo parent = repo.folderInfoOrRoot(repo.fs().parentPath(path));
    repo.addParentChild(parent, this);

    this.path = path;
  }

  @Override
  protected boolean processSelfInternal() throws IOException {
    Repo repo = getRepo();
    boolean changed = false;

    YamlFile<Folder> newYamlFile = new YamlFile<>(repo, this, path + "/folder.yaml", Folder.class);
    if (!Objects.equals(yamlFile, newYamlFile)) {
      changed = true;
      yamlFile = newYamlFile;
    }

    Set<AnyInfo> children = new HashSet<>();
    for (String subDir : repo.listDirs(path, this)) {
      try {
        // A subdirectory that qualifies as both is treated as a policy, because the policy attempt
        // comes first; only when both attempts fail does processing stop with an
        // IllegalStateException.
        PolicyInfo policy = repo.policyInfo(subDir);
        children.add(policy);
      } catch (DirException | IllegalStateException e) {
        try {
          FolderInfo subFolder = repo.folderInfo(subDir);
          children.add(subFolder);
        } catch (DirException ex) {
          throw new IllegalStateException("Directory " + subDir + " is neither policy, not folder");
        }
      }
    }
    // Replaces the whole child set; Repo reports true only if the set differs from the previous
    // one.
    if (repo.setParentChild(this, children)) {
      changed = true;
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

    // yamlFile stays null until processSelf completes, because a failed load throws instead of
    // assigning.
    if (yamlFile == null) {
      flags.add(Flag.NO_FOLDER_YAML);
    }

    if (getChildren().isEmpty()) {
      flags.add(Flag.EMPTY_FOLDER);
    }

    return setFlags(flags);
  }

  public int getPolicyCount() {
    // Counts recursively: two direct policies plus subfolders holding 3 and 0 policies gives 2 + 3
    // + 0 = 5.
    return getChildren(FolderInfo.class).stream().map(FolderInfo::getPolicyCount).reduce(0, Integer::sum) + getChildren(PolicyInfo.class).size();
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean isAvailable() {
    return yamlFile != null;
  }

  @Nullable
  public YamlFile<Folder> getYamlFile() {
    return yamlFile;
  }

  @Override
  public String toString() {
    return "FolderInfo " + path;
  }
}
