/*
 * Represents one section directory, identified by its section.yaml. The constructor registers the
 * directory as owned by this object and links it under the info found for its parent directory.
 * processSelfInternal reloads section.yaml and rebuilds the subsection children.
 * processReferencesInternal records the sections listed as similar. processFlagsInternal raises a
 * flag when the enclosing framework allows a single policy but several policies reference this
 * section. The recursive getters walk the child sections to gather policies and internal rules for
 * a whole subtree.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.Section;

import java.io.IOException;
import java.util.HashSet;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Analyses a directory that represents a "framework section".
 */
public final class SectionInfo extends AnyInfo {
    private final String path;
    @Nullable
    private YamlFile<Section> yamlFile;

    /**
     * Throws DirException only when the directory exists without a section.yaml. A path that does
     * not exist yet is still registered and linked.
     */
    public SectionInfo(Repo repo, String path) throws DirException {
        super(repo);
        this.path = path;

        // Sanity check, because we are going to be calling setDirOwner() which requires a specific, correct path
        if (repo.fs().exists(path)) {
            if (!repo.fs().exists(path + "/section.yaml")) {
                throw new DirException(path, getClass());
            }
        }

        // Register this directory
        repo.setDirOwner(path, this);

        // Set parent
        String parentPath = repo.fs().parentPath(path);
        // The parent is looked up one directory up, e.g. /frameworks/a/b gives /frameworks/a. The
        // object returned may be a section or the root.
        AnyInfo parent = repo.sectionInfoOrRoot(parentPath);
        repo.addParentChild(parent, this);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isAvailable() {
        // True only after a pass that successfully loaded section.yaml.
        return yamlFile != null;
    }

    @Nullable
    public YamlFile<Section> getYamlFile() {
        return yamlFile;
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        Repo repo = getRepo();
        boolean changed = false;

        // Load section.yaml
        YamlFile<Section> newYamlFile;
        // A missing or unreadable section.yaml does not fail processing. yamlFile becomes null,
        // which turns isAvailable false.
        try {
            newYamlFile = new YamlFile<>(repo, this, path + "/section.yaml", Section.class);
        } catch (IOException e) {
            newYamlFile = null;
        }
        // A change is reported only when the new file object is not equal to the stored one,
        // including a switch to or from null.
        if (!Objects.equals(yamlFile, newYamlFile)) {
            changed = true;
            yamlFile = newYamlFile;
        }

        // Setup child directories
        Set<AnyInfo> children = new HashSet<>();
        // If the directory is gone, setParentChild is not called, so existing child links stay as
        // they were.
        if (repo.fs().exists(path)) {
            for (String subDir : repo.listDirs(path, this)) {
                SectionInfo child = repo.sectionInfo(subDir);
                children.add(child);
            }
            if (repo.setParentChild(this, children)) {
                changed = true;
            }
        }

        return changed;
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        Repo repo = getRepo();
        Set<AnyInfo> referencesTo = new HashSet<>();

        // Find sections that this section is similar to (reference to)
        if (yamlFile != null) {
            Section pojo = yamlFile.getPojo();
            if (pojo.getSimilar() != null) {
                if (pojo.getSimilar().getSections() != null) {
                    for (String sectionPath : pojo.getSimilar().getSections()) {
                        // A similar-section path that cannot be resolved aborts processing with an
                        // exception naming both sections.
                        try {
                            SectionInfo sectionInfo = repo.sectionInfo(sectionPath);
                            referencesTo.add(sectionInfo);
                        } catch (DirException e) {
                            throw new RuntimeException("Section "+ path +" references section that is not available in the repo " + sectionPath, e);
                        }
                    }
                }
            }
        }

        // Save to references data structure
        return repo.references().set(this, referencesTo);
    }

    @Override
    public boolean processFlagsInternal() {
        Set<Flag> flags = new HashSet<>();

        // Check for single-policy framework violation
        SectionInfo framework = getFramework();
        // isAvailable ensures getYamlFile is non-null on the next line.
        if (framework.isAvailable()) {
            // Boolean.TRUE.equals treats a missing singlePolicyOnly as false.
            if (Boolean.TRUE.equals(framework.getYamlFile().getPojo().getSinglePolicyOnly())) {
                Collection<PolicyInfo> policyInfos = getRepo().references().getFromList(this,PolicyInfo.class);
                // Two or more referencing policies raise the flag; zero or one leave the flag set
                // empty.
                if (policyInfos.size() > 1) {
                    flags.add(Flag.SECTION_SINGLE_POLICY_ONLY_VIOLATION);
                }
            }
        }

        return setFlags(flags);
    }

    public boolean isFramework() {
        // Identity comparison: true only for sections whose parent is the root object itself.
        return getRepo().getParent(this) == getRepo().rootInfo();
    }

    /**
     * Climbs parents until the next parent is the root, e.g. /frameworks/a/b returns the section
     * for /frameworks/a. A section directly under the root returns itself. The cast requires every
     * ancestor below the root to be a SectionInfo.
     */
    public SectionInfo getFramework() {
        Repo repo = getRepo();
        RootInfo rootInfo = repo.rootInfo();
        SectionInfo p = this;
        while (true) {
            if (repo.getParent(p).equals(rootInfo)) {
                break;
            } else {
                p = (SectionInfo)repo.getParent(p);
            }
        }
        return p;
    }

    @Override
    public String toString() {
        // Shows the path until section.yaml has loaded, then the name from the YAML.
        return "(Section) " + (yamlFile == null ? path : yamlFile.getPojo().getName());
    }

    /**
     * Throws if section.yaml is not loaded. Returns false when there is no similar block;
     * otherwise the predicate decides.
     */
    public boolean isSimilarTo(Predicate<Section.Similar> predicate) {
        if (yamlFile == null) {
            throw new RuntimeException("Can't access section.yaml for " + path);
        }

        Section pojo = yamlFile.getPojo();
        if (pojo.getSimilar() == null) {
            return false;
        }

        return predicate.test(pojo.getSimilar());
    }

    /**
     * Policies referencing this section or any of its descendant sections.
     */
    public Set<PolicyInfo> getPoliciesWithSuccessors() {
        // Each child repeats this recursively. Collecting into a set drops policies reached
        // through more than one section of the subtree.
        return Stream.concat(
                getRepo().references().getFromList(this, PolicyInfo.class).stream(),
                getChildren(SectionInfo.class).stream().flatMap(sectionInfo -> sectionInfo.getPoliciesWithSuccessors().stream())
        ).collect(Collectors.toSet());
    }

    /**
     * Internal rules referencing this section or any of its descendant sections.
     */
    public Set<InternalRuleInfo> getInternalRulesWithSuccessors() {
        return Stream.concat(
                getRepo().references().getFromList(this, InternalRuleInfo.class).stream(),
                getChildren(SectionInfo.class).stream().flatMap(sectionInfo -> sectionInfo.getInternalRulesWithSuccessors().stream())
        ).collect(Collectors.toSet());
    }
}
