/*
 * Tracks one internal rule YAML file as a node hung directly under the repo root.
 * processSelfInternal reloads the file and reports whether the loaded content changed, while
 * processReferencesInternal links the rule to the sections the repo lists for its id. A file that
 * fails to load leaves the node present but unavailable.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.InternalRule;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;

public final class InternalRuleInfo extends AnyInfo {

    private final String path;
    private final String id;
    @Nullable
    private YamlFile<InternalRule> yamlFile;

    protected InternalRuleInfo(Repo repo, String path) {
        super(repo);
        this.path = path;
        // The id is the file name with directory and extension removed, e.g. "/rules/rule1.yaml"
        // gives "rule1"; it is the key used to look up the rule's sections.
        this.id = FilenameUtils.removeExtension(FilenameUtils.getName(path));

        // Internal rules hang directly off the repo root
        repo.addParentChild(repo.rootInfo(), this);
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        final Repo repo = getRepo();

        boolean changed = false;

        YamlFile<InternalRule> newYamlFile;
        // A load failure is not an error here: the field becomes null, so isAvailable turns false
        // and toString falls back to the path.
        try {
            newYamlFile = new YamlFile<>(repo, this, path, InternalRule.class);
        } catch (IOException e) {
            newYamlFile = null;
        }
        // Objects.equals treats two nulls as equal, so change is reported on first load, on any
        // content difference, or when a loaded file stops loading.
        if (!Objects.equals(this.yamlFile, newYamlFile)) {
            changed = true;
            this.yamlFile = newYamlFile;
        }


        return changed;
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        Repo repo = getRepo();

        Set<AnyInfo> references = new HashSet<>();

        // When the repo has no section list for this id, an empty reference set is still passed to
        // set below.
        final Optional<List<String>> sections = repo.internalRuleSections(id);
        if (sections.isPresent()) {
            // Add direct references from section id style Ids
            for (String sectionId : sections.get()) {
                // Only section ids with one of these three prefixes become references; every other
                // id in the list is skipped without error.
                if (sectionId.startsWith("dec-a-")
                        || sectionId.startsWith("dec-b-")
                        || sectionId.startsWith("dec-c-")) {
                    Optional<String> sectionPath = repo.convertInternalIdToPath(sectionId);
                    if (sectionPath.isPresent()) {
                        SectionInfo section = repo.sectionInfo(sectionPath.get());
                        references.add(section);
                    } else {
                        // A prefixed id that cannot be turned into a path aborts reference
                        // processing instead of being dropped.
                        throw new RuntimeException("Can't find section " + sectionId
                                + " for internal rule " + this.getPath());
                    }
                }
            }
        }

        return repo.references().set(this, references);
    }

    @Override
    public boolean processFlagsInternal() {
        // Internal rules carry no flags, so this step always reports no change.
        return false;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isAvailable() {
        return yamlFile != null;
    }

    public String getId() {
        return id;
    }

    public YamlFile<InternalRule> getYamlFile() {
        return yamlFile;
    }

    @Override
    public String toString() {
        return "(Internal Rule) " + (yamlFile == null ? path : yamlFile.getPojo().getName());
    }
}
