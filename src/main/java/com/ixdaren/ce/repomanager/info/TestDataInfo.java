/*
 * Wraps a single JSON test-data file, always attached directly under the root whatever its path.
 * Each processing pass re-reads the file and reports a change when the new object differs from the
 * stored one. It holds no references or flags.
 */
package com.ixdaren.ce.repomanager.info;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixdaren.ce.repomanager.info.file.JsonFile;

import java.io.IOException;
import java.util.Objects;

public final class TestDataInfo extends AnyInfo {
    private final Repo repo;
    private final String path;
    /**
     * Null until the first successful processSelfInternal, so isAvailable is false before then.
     */
    private JsonFile<JsonNode> jsonFile;

    public TestDataInfo(Repo repo, String path) {
        super(repo);
        this.repo = repo;
        this.path = path;

        repo.addParentChild(repo.rootInfo(), this);
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        boolean changed = false;

        // Unlike the section and type loaders, an IOException here is not caught. It propagates
        // out of processing and leaves the previous jsonFile unchanged.
        JsonFile<JsonNode> newJsonFile = new JsonFile<>(repo, this, path, JsonNode.class);
        if (!Objects.equals(jsonFile, newJsonFile)) {
            changed = true;
            jsonFile = newJsonFile;
        }

        return changed;
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        return false;
    }

    @Override
    public boolean processFlagsInternal() {
        return false;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isAvailable() {
        return jsonFile != null;
    }

    public JsonFile<JsonNode> getJsonFile() {
        return jsonFile;
    }

    @Override
    public String toString() {
        return "(TestDataInfo) " + path;
    }
}
