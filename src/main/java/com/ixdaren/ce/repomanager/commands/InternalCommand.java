/*
 * Imports internal rule and framework data from JSON files in the repository into its own files.
 * Rules from two JSON files are each written as a YAML file, and their ids, paths and referenced
 * sections are recorded in two sorted maps. The existing section tree is then parsed, and the
 * framework hierarchy from frameworks.json is walked recursively: each framework id is matched to
 * an existing section that lists it as similar, or a new section.yaml is created under
 * /frameworks. The id-to-path map built by both phases is written as JSON at the end.
 */
package com.ixdaren.ce.repomanager.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixdaren.ce.repomanager.Mappers;
import com.ixdaren.ce.repomanager.RepoManagerCommand;
import com.ixdaren.ce.repomanager.RepoManagerVersion;
import com.ixdaren.ce.repomanager.info.Paths;
import com.ixdaren.ce.repomanager.info.Repo;
import com.ixdaren.ce.repomanager.info.SectionInfo;
import com.ixdaren.ce.repomanager.model.InternalRule;
import com.ixdaren.ce.repomanager.model.Section;
import com.google.api.client.util.Lists;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

@Command(name = "internal", description = "Tools for working with internal data",
        versionProvider = RepoManagerVersion.class, mixinStandardHelpOptions = true)

public final class InternalCommand {

    @ParentCommand
    private RepoManagerCommand mainCommand;

    public RepoManagerCommand getMainCommand() {
        return mainCommand;
    }

    @Command(name = "import", description = "Import internal data", mixinStandardHelpOptions = true,
            versionProvider = RepoManagerVersion.class)
    void internalImport() throws IOException {

        final Repo repo = new Repo(mainCommand.getRepositoryPath());

        // Rule ids and section ids share this map, so if the same id appears in both, the later
        // put wins; TreeMap keeps the JSON output sorted by key.
        final Map<String, String> idMap = new TreeMap<>();
        final Map<String, List<String>> ruleSections = new TreeMap<>();

        importRules(repo, idMap, ruleSections);

        repo.fs().writeFile("/internal-rule-sections.json", Mappers.OBJECT_MAPPER.writeValueAsString(ruleSections));

        System.out.println("Importing internal frameworks...");

        // The repository is parsed after the rule files are written, so the set of sections
        // gathered below is taken once, before any new framework section is created.
        repo.rootInfo().setProcessSectionsOnly(true);
        repo.parseRoot();
        repo.processParsed(new Repo.Changes(), new Repo.Changes(), new Repo.Changes());
        // This collection is never refreshed, so sections created during the walk below cannot be
        // matched by later framework ids in the same run.
        final Collection<SectionInfo> allSections = repo.getInfos().stream()
                .filter(i -> i instanceof SectionInfo)
                .map(i -> (SectionInfo) i)
                .collect(Collectors.toList());
        System.out.println("Importing internal frameworks completed.");

        parseSectionsList(
                repo,
                allSections,
                Mappers.OBJECT_MAPPER.readTree(repo.fs().readFile("/internal/import/dec/frameworks.json")),
                "/frameworks",
                idMap,
                true);

        repo.fs().writeFile("/internal-id-map.json", Mappers.OBJECT_MAPPER.writeValueAsString(idMap));

        System.out.println("Internal ID map contains " + idMap.size() + " pairs.");
    }

    private void importRules(Repo repo, Map<String, String> idMap, Map<String, List<String>> ruleSections) throws IOException {
        System.out.println("Importing internal rules...");
        int ruleCount = 0;
        final List<String> controlFiles = ImmutableList.of(
                "/internal/import/dec/rules.json",
                "/internal/import/dec/controls.json"
        );
        for (String path : controlFiles) {
            // Each file must hold a JSON array whose elements are objects; the cast below fails on
            // anything else.
            final JsonNode rulesArray = Mappers.OBJECT_MAPPER.readTree(repo.fs().readFile(path));
            for (JsonNode rule : rulesArray) {
                ruleCount++;
                final ObjectNode ruleNode = (ObjectNode) rule;
                final List<InternalRule.Code> code = Lists.newArrayList();
                // "code" is required, and each entry needs "type" and "text"; "references" and
                // "attributes" are optional and fall back to empty collections.
                for (JsonNode c : ruleNode.get("code")) {
                    code.add(new InternalRule.Code()
                            .setType(c.get("type").asText())
                            .setText(c.get("text").asText()));
                }
                final List<String> references = new ArrayList<>();
                if (rule.get("references") != null) {
                    for (JsonNode ref : rule.get("references")) {
                        references.add(ref.asText());
                    }
                }
                final Map<String, String> attributes = new TreeMap<>();
                if (ruleNode.get("attributes") != null) {
                    ((ObjectNode) ruleNode.get("attributes")).properties().forEach(e -> attributes.put(e.getKey(), e.getValue().asText()));
                }
                final String ruleId = rule.get("id").asText();
                final String rulePath = "/internal/rules/dec/" + ruleId + ".yaml";

                // A repeated rule id, even across the two files, replaces the earlier map entries
                // and overwrites the same YAML file.
                ruleSections.put(ruleId, references);
                idMap.put(ruleId, rulePath);
                repo.fs().writeFile(rulePath, Mappers.YAML_MAPPER.writeValueAsString(new InternalRule()
                        .setName(rule.get("name").asText())
                        .setDescription(rule.get("description").asText())
                        .setReferences(references)
                        .setCode(code)
                        .setAttributes(attributes)
                ));
            }
        }
        System.out.println("Importing internal rules completed. " + ruleCount + " rules imported.");
    }

    private void parseSectionsList(
            final Repo repo,
            final Collection<SectionInfo> allSections,
            final JsonNode arrayNode,
            final String parentPath,
            final Map<String, String> idMap,
            boolean addFrameworks) throws IOException {
        // Ends recursion for a node without a "sections" array, and also handles a missing
        // top-level list.
        if (arrayNode == null) {
            return;
        }
        for (JsonNode section : arrayNode) {
            // "id" and "name" must be present, or get() returns null and asText fails;
            // "description" is read with path(), so a missing one does not throw.
            final String id = section.get("id").asText().trim();
            final String name = section.get("name").asText().trim();
            final String description = section.path("description").asText().trim();
            // An existing section matches when its similar-internal list contains this id; only
            // the first match is used.
            SectionInfo existingSection = allSections.stream()
                    .filter(f -> f.isSimilarTo(sim -> sim.getInternal() != null && sim.getInternal().contains(id)))
                    .findFirst().orElse(null);
            String sectionPath = null;
            if (existingSection != null) {
                System.out.println("Section " + id + " already exists here " + existingSection.getPath());
                sectionPath = existingSection.getPath();
            } else if (addFrameworks) {
                sectionPath = writeSection(repo, parentPath, id, name, description);
                System.out.println("Section " + id + " created " + sectionPath);
            } else {
                System.out.println("Skipping section " + id + " created, because addFrameworks is not enabled.");
            }
            // Children are visited only under a section that was found or created, so a skipped
            // section's subtree is skipped too.
            if (sectionPath != null) {
                idMap.put(id, sectionPath);
                // The section's own path becomes the parent for its children, so nested frameworks
                // mirror the JSON tree on disk.
                parseSectionsList(repo, allSections, section.get("sections"), sectionPath, idMap, addFrameworks);
            }
        }
    }

    private String writeSection(
            final Repo repo,
            final String parentPath,
            final String id,
            final String name,
            final String description) throws IOException {
        String path = parentPath + "/" + Paths.sanitizeFileName(name);
        // On a name clash the id is appended once: for parent "/frameworks" and id "X1", a taken
        // path becomes "/frameworks/<sanitized name> X1"; the suffixed path is not checked again.
        if (repo.fs().exists(path)) {
            path = path + " " + id;
        }
        // The new section records this id as its similar-internal value, so a later import run
        // finds it as an existing section instead of creating it again.
        repo.fs().writeFile(path + "/section.yaml", Mappers.YAML_MAPPER.writeValueAsString(new Section()
                .setName(name)
                .setDescription(description)
                .setSimilar(new Section.Similar().setInternal(ImmutableList.of(id)))
        ));
        return path;
    }

}
