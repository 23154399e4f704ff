/*
 * Represents a policy directory, the directory holding policy.yaml. The constructor verifies that
 * file, marks the directory as owned by this policy and attaches it to the FolderInfo of its
 * parent directory. processSelfInternal reloads four optional markdown files and the policy YAML
 * and rebuilds the LogicInfo children from the directory's logic YAML files.
 * processReferencesInternal turns framework mappings and similar internal rules into section and
 * internal-rule references, then adds the sections that reference those sections. It needs
 * yamlFile, so processSelfInternal must run first. processFlagsInternal derives quality flags from
 * the YAML, the markdown files and the logic children.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.info.file.MdFile;
import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.Policy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public final class PolicyInfo extends AnyInfo {

    /**
     * Directory path without a trailing slash; file paths are built as path plus "/name".
     */
    private final String path;
    private YamlFile<Policy> yamlFile;
    @Nullable
    private MdFile descriptionMd;
    @Nullable
    private MdFile remediationMd;
    @Nullable
    private MdFile todoMd;
    @Nullable
    private MdFile internalMd;

    /**
     * @param path policy directory path
     */
    public PolicyInfo(Repo repo, String path) throws DirException {
        super(repo);
        // The check comes before any registration, so a rejected directory leaves no owner mark or
        // parent link behind.
        if (!getRepo().fs().exists(path + "/policy.yaml")) {
            throw new DirException(path, this.getClass());
        }

        // Mark this policy as the owner of that sub-tree
        repo.setDirOwner(path, this);
        this.path = path;
        FolderInfo parent = repo.folderInfo(repo.fs().parentPath(path));
        repo.addParentChild(parent, this);
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        final Repo repo = getRepo();

        boolean changed = false;

        // Each optional markdown file follows one pattern: absent means null, and a file
        // appearing, disappearing or differing from the stored one marks the policy changed.
        MdFile newDescriptionMd = null;
        if (repo.fs().exists(this.path + "/description.md")) {
            newDescriptionMd = new MdFile(repo, this, this.path + "/description.md");
        }
        if (!Objects.equals(this.descriptionMd, newDescriptionMd)) {
            changed = true;
            this.descriptionMd = newDescriptionMd;
        }

        MdFile newRemediationMd = null;
        if (repo.fs().exists(this.path + "/remediation.md")) {
            newRemediationMd = new MdFile(repo, this, this.path + "/remediation.md");
        }
        if (!Objects.equals(this.remediationMd, newRemediationMd)) {
            changed = true;
            this.remediationMd = newRemediationMd;
        }

        MdFile newTodoMd = null;
        if (repo.fs().exists(this.path + "/todo.md")) {
            newTodoMd = new MdFile(repo, this, this.path + "/todo.md");
        }
        if (!Objects.equals(this.todoMd, newTodoMd)) {
            changed = true;
            this.todoMd = newTodoMd;
        }

        MdFile newInternalMd = null;
        if (repo.fs().exists(this.path + "/internal.md")) {
            newInternalMd = new MdFile(repo, this, this.path + "/internal.md");
        }
        if (!Objects.equals(this.internalMd, newInternalMd)) {
            changed = true;
            this.internalMd = newInternalMd;
        }

        // policy.yaml is required; a load failure propagates as IOException.
        YamlFile<Policy> newYamlFile = new YamlFile<>(repo, this, this.path + "/policy.yaml", Policy.class);
        if (!Objects.equals(this.yamlFile, newYamlFile)) {
            changed = true;
            this.yamlFile = newYamlFile;
        }

        // Get a list of children
        Set<AnyInfo> children = new HashSet<>();

        // Only files ending in ".logic.yaml" become children, whatever their prefix; every other
        // listed file is skipped.
        for (String file : repo.listFiles(this.path, this)) {
            if (!Paths.isLogicYaml(file)) {
                continue;
            }
            // This is a Logic, add it
            LogicInfo logicInfo = repo.logicInfo(file);
            children.add(logicInfo);
        }

        // Replacing the child set counts as a change when setParentChild reports one.
        if (repo.setParentChild(this, children)) {
            changed = true;
        }

        return changed;
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        final Repo repo = getRepo();

        if (this.yamlFile == null) {
            throw new IllegalStateException(this + " has no yamlFile loaded");
        }

        Policy pojo = this.yamlFile.getPojo();
        Set<SectionInfo> referencesToSections = new HashSet<>();
        Set<InternalRuleInfo> referencesToInternalRules = new HashSet<>();
        // Iterate over mapping and add references to sections
        if (pojo.getFrameworkMappings() != null) {
            // Each mapping is used directly as a section path; one that cannot be resolved aborts
            // with a RuntimeException naming the policy and the mapping.
            for (String frameworkMapping : pojo.getFrameworkMappings()) {
                try {
                    SectionInfo sectionInfo = repo.sectionInfo(frameworkMapping);
                    referencesToSections.add(sectionInfo);
                } catch (DirException e) {
                    throw new RuntimeException("Policy " + this.path
                            + " references framework that is not available in the repo " + frameworkMapping, e);
                }
            }
        }

        // Get an ignore list if it exists and make it a set
        Set<String> ignoreMappings = pojo.getFrameworkIgnoreMappings() == null
                ? ImmutableSet.of()
                : new HashSet<>(pojo.getFrameworkIgnoreMappings());
        // Convert Id style similar policies to real mapping

        if (pojo.getSimilarPolicies() != null && pojo.getSimilarPolicies().getInternal() != null) {
            List<String> internalRules = pojo.getSimilarPolicies().getInternal();
            // Each rule id becomes an internal-rule reference, and its section ids are expanded
            // recursively by getInternalSections.
            for (String internalRuleId : internalRules) {
                final InternalRuleInfo internalRuleInfo = repo
                        .internalRuleInfo(repo.convertInternalIdToPath(internalRuleId)
                                .orElseThrow(() -> new RuntimeException("Can't find internal rule path for "
                                        + internalRuleId + " for policy " + this)));
                referencesToInternalRules.add(internalRuleInfo);
                List<String> sectionInternalIds = getInternalSections(internalRuleId);
                for (String sectionInternalId : sectionInternalIds) {
                    String sectionPath = repo.convertInternalIdToPath(sectionInternalId)
                            .orElseThrow(() -> new RuntimeException("Can't find section path for "
                                    + sectionInternalId + " for internal rule " + internalRuleId + " for policy " + this));
                    // Skip sections in the ignore list
                    if (ignoreMappings.contains(sectionPath)) {
                        continue;
                    }
                    referencesToSections.add(repo.sectionInfo(sectionPath));
                }
            }
        }

        // Add sections that reference the collected sections as related sections
        Set<SectionInfo> referencesToRelatedSections = new HashSet<>();
        Repo.Changes changes = new Repo.Changes();
        for (SectionInfo sectionInfo : referencesToSections) {
            // Collects sections that point at each collected section, following references
            // backward; non-section referrers are ignored, and one Changes object is shared across
            // all calls.
            repo.executeReferences(sectionInfo, changes, ref -> {
                if (ref instanceof SectionInfo) {
                    referencesToRelatedSections.add((SectionInfo) ref);
                }
            }, Repo.Direction.BACKWARD);
        }

        // The builder drops duplicates, so a section that is both mapped and related appears once.
        return repo.references().set(this, ImmutableSet.<AnyInfo>builder()
                .addAll(referencesToSections)
                .addAll(referencesToInternalRules)
                .addAll(referencesToRelatedSections).build());
    }

    /**
     * Requires a "dec-x-" or "dec-z-" id; its listed section ids are returned, except that
     * "dec-z-" entries are expanded recursively. Example: if "dec-x-1" lists ["s1", "dec-z-2"] and
     * "dec-z-2" lists ["s2"], the result is ["s1", "s2"].
     */
    private List<String> getInternalSections(String internalRuleId) {
        Repo repo = getRepo();
        if (!internalRuleId.startsWith("dec-x-") && !internalRuleId.startsWith("dec-z-")) {
            throw new RuntimeException("Expected to get 'dec-x-' or 'dec-z-' id, received "
                    + internalRuleId + " for policy " + this.path);
        }
        // An id missing from the repo's section map is an IllegalArgumentException, not an empty
        // list.
        List<String> sections = repo.internalRuleSections(internalRuleId)
                .orElseThrow(() -> new IllegalArgumentException(this + " references Internal Rule "
                        + internalRuleId + "  that does not exist in map file"));
        List<String> out = new ArrayList<>();
        for (String sectionId : sections) {
            if (sectionId.startsWith("dec-z-")) {
                // Deref deeper
                out.addAll(getInternalSections(sectionId));
            } else {
                out.add(sectionId);
            }
        }
        return out;
    }

    @Override
    public boolean processFlagsInternal() {
        Set<Flag> flags = new HashSet<>();

        Policy pojo = this.yamlFile.getPojo();

        // Logic children of this policy
        Collection<LogicInfo> logicInfos = this.getRepo().getChildren(this, LogicInfo.class);

        boolean isUnitTestPolicy = false;

        // For an impossible policy, the per-logic classification below is skipped entirely.
        if (Boolean.TRUE.equals(pojo.getImpossible())) {
            flags.add(Flag.IMPOSSIBLE_POLICY);
            // Impossible policy that still has logic
            if (!logicInfos.isEmpty()) {
                flags.add(Flag.IMPOSSIBLE_POLICY_WITH_LOGIC);
            }
        } else {
            // Possible policies should have logic
            if (logicInfos.isEmpty()) {
                flags.add(Flag.POLICY_WITHOUT_ANY_LOGIC);
            }
            // Each logic adds one flag chosen by its file name, so a policy with both prod and wip
            // logic gets both flags.
            for (LogicInfo logicInfo : logicInfos) {
                if (Paths.isProdLogicYaml(logicInfo.getPath())) {
                    flags.add(Flag.PRODUCTION_POLICY);
                } else if (Paths.isWipLogicYaml(logicInfo.getPath())) {
                    flags.add(Flag.WIP_POLICY);
                } else if (Paths.isExampleLogicYaml(logicInfo.getPath())) {
                    flags.add(Flag.EXAMPLE_POLICY);
                } else if (Paths.isUnitTestLogicYaml(logicInfo.getPath())) {
                    flags.add(Flag.UNIT_TEST_POLICY);
                    // Any unit-test logic exempts the policy from the description, remediation,
                    // type and category checks below.
                    isUnitTestPolicy = true;
                } else {
                    flags.add(Flag.UNRECOGNIZED_POLICY_LOGIC);
                }
            }
        }
        if (this.descriptionMd == null && !isUnitTestPolicy) {
            flags.add(Flag.POLICY_WITHOUT_DESCRIPTION);
        }
        if (this.remediationMd == null && !isUnitTestPolicy) {
            flags.add(Flag.POLICY_WITHOUT_REMEDIATION);
        }
        if (this.todoMd != null) {
            flags.add(Flag.POLICY_WITH_TODO);
        }
        if (this.internalMd != null) {
            flags.add(Flag.POLICY_WITH_INTERNAL);
        }
        if (!isUnitTestPolicy) {
            if (pojo.getType() == null) {
                flags.add(Flag.POLICY_WITHOUT_TYPE);
            } else {
                flags.add(Flag.POLICY_WITH_TYPE);
            }
            if (pojo.getCategories() == null || pojo.getCategories().isEmpty()) {
                flags.add(Flag.POLICY_WITHOUT_CATEGORIES);
            } else {
                flags.add(Flag.POLICY_WITH_CATEGORIES);
            }

        }

        // Returns whether the stored flag set changed, as reported by setFlags.
        return this.setFlags(flags);
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public boolean isAvailable() {
        return yamlFile != null;
    }

    public YamlFile<Policy> getYamlFile() {
        return yamlFile;
    }

    @Nullable
    public MdFile getDescriptionMd() {
        return descriptionMd;
    }

    @Nullable
    public MdFile getRemediationMd() {
        return remediationMd;
    }

    @Nullable
    public MdFile getTodoMd() {
        return todoMd;
    }

    @Nullable
    public MdFile getInternalMd() {
        return internalMd;
    }

    @Override
    public String toString() {
        return "PolicyInfo " + this.path;
    }
}
