/*
 * Represents one type directory, named by its own directory name. Processing loads type.json,
 * splits its fields into lookup and plain fields, keeps its related lists, and registers each
 * extracts YAML in the directory as a child. Reference processing groups extract names across
 * those children and raises EXTRACT_NAME_COLLISION when any name comes from more than one entry.
 * The field and related-list getters return null until the first processing pass.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.api.FieldMetadata;
import com.ixdaren.ce.repomanager.api.RelatedListMetadata;
import com.ixdaren.ce.repomanager.api.TypeMetadata;
import com.ixdaren.ce.repomanager.info.file.JsonFile;
import com.ixdaren.ce.repomanager.model.Extract;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

public final class TypeInfo extends AnyInfo {
    private final String path;
    /**
     * Taken from fs().fileName(path). getLabel falls back to it when type.json is not loaded.
     */
    private final String apiName;
    @Nullable
    private JsonFile<TypeMetadata> jsonFile;
    private List<FieldMetadata> fields;
    private List<FieldMetadata> lookups;
    private List<RelatedListMetadata> relatedLists;

    public TypeInfo(Repo repo, String path) {
        super(repo);
        repo.setDirOwner(path, this);
        this.path = path;
        apiName = repo.fs().fileName(path);
        RootInfo parent = repo.rootInfo();
        repo.addParentChild(parent, this);
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        Repo repo = getRepo();
        boolean changed = false;

        JsonFile<TypeMetadata> newJsonFile;
        try {
            newJsonFile = new JsonFile<>(repo, this, path + "/type.json", TypeMetadata.class);
            // Fresh lists replace the old ones rather than clearing them, so lists handed out
            // earlier keep their previous contents.
            fields = new ArrayList<>();
            lookups = new ArrayList<>();
            for (FieldMetadata field : newJsonFile.getPojo().getFields()) {
                // A field with a non-null lookup goes only to lookups; every other field goes to
                // fields, so each field lands in exactly one list.
                if (null != field.getLookup()) {
                    lookups.add(field);
                } else {
                    fields.add(field);
                }
            }
            // A missing relatedLists entry becomes an immutable empty list, so getRelatedLists
            // never returns null after processing.
            relatedLists = newJsonFile.getPojo().getRelatedLists() == null ?
                    ImmutableList.of() : newJsonFile.getPojo().getRelatedLists();
        } catch (IOException e) {
            newJsonFile = null;
            fields = new ArrayList<>();
            lookups = new ArrayList<>();
            relatedLists = new ArrayList<>();
        }
        if (!Objects.equals(jsonFile, newJsonFile)) {
            changed = true;
            jsonFile = newJsonFile;
        }

        Set<AnyInfo> children = new HashSet<>();
        // Unlike SectionInfo, setParentChild below runs even when the directory is missing, then
        // with an empty set.
        if (repo.fs().exists(path)) {
            for (String file: repo.listFiles(path, this)) {
                if (!Paths.isExtractsYaml(file)) { continue; }
                ExtractsInfo extractsInfo = repo.extractsInfo(file);
                children.add(extractsInfo);
            }
        }
        if (repo.setParentChild(this, children)) {
            changed = true;
        }

        return changed;
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        // The collision flag is computed in the reference phase, while processFlagsInternal
        // reports nothing. One collision is enough, so the loop stops at the first.
        Set<Flag> flags = new HashSet<>();
        for (ExtractName extractName : aggregateExtractsByName().values()) {
            // E.g. name "x" appearing in two extracts files gives a from list of size 2 and raises
            // the flag.
            if (extractName.from.size() > 1) {
                flags.add(Flag.EXTRACT_NAME_COLLISION);
                break;
            }
        }
        return setFlags(flags);
    }

    @Override
    public boolean processFlagsInternal() {
        return false;
    }

    @Override
    public String getPath() {
        return path;
    }

    public String getApiName() {
        return apiName;
    }

    public String getLabel() {
        if (jsonFile != null) {
            return jsonFile.getPojo().getLabel();
        }
        return apiName;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Nullable
    public JsonFile<TypeMetadata> getJsonFile() {
        return jsonFile;
    }

    public List<FieldMetadata> getFields() {
        return fields;
    }

    public List<FieldMetadata> getLookups() {
        return lookups;
    }

    public List<RelatedListMetadata> getRelatedLists() {
        return relatedLists;
    }

    public Map<String,ExtractName> aggregateExtractsByName() {
        // TreeMap keeps the result sorted by extract name.
        Map<String,ExtractName> extractsByName = new TreeMap<>();
        Collection<ExtractsInfo> extractsInfos = getRepo().getChildren(this, ExtractsInfo.class);
        for (ExtractsInfo extractsInfo : extractsInfos) {
            for (Extract extract : extractsInfo.getYamlFile().getPojo().getExtracts()) {
                if (!extractsByName.containsKey(extract.getName())) {
                    extractsByName.put(extract.getName(), new ExtractName(extract.getName()));
                }
                // The file is added once per occurrence, so a name listed twice in one file also
                // gives a from list of size 2.
                extractsByName.get(extract.getName()).addFrom(extractsInfo);
            }
        }
        return extractsByName;
    }

    @Override
    public String toString() {
        return "(Type) " + path;
    }

    /**
     * Groups the extracts files that define one extract name, in the order they were visited.
     */
    public static final class ExtractName {
        private final String name;
        private final List<ExtractsInfo> from;

        public ExtractName(String name) {
            this.name = name;
            this.from = new ArrayList<>();
        }

        public void addFrom(ExtractsInfo fromIn) {
            from.add(fromIn);
        }

        public List<ExtractsInfo> getFrom() {
            return from;
        }
    }
}
