/*
 * Builds the top of the repository tree. When processed, the root scans a fixed set of top-level
 * directories and obtains from the Repo a child info object for each framework section, each
 * internal rule file, each extracts file, the /ce folder and each type directory. The whole child
 * set is handed to Repo.setParentChild, and its boolean result becomes the "changed" result of
 * processing. A flag set before processing limits the scan to the two framework directories. The
 * root holds no references or flags, is always available and has an empty path.
 */
package com.ixdaren.ce.repomanager.info;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analyses the root-level directories, which are:
 * /frameworks/com/company/framework1/..., etc.
 * /internal/frameworks/...
 * /internal/rules/...
 * /extracts/...
 * /ce/...
 * /types/...
 */
public final class RootInfo extends AnyInfo {
    /**
     * Fixed set returned by getPaths: the root itself plus the two directories whose
     * subdirectories become sections.
     */
    private static final Set<String> PATHS = ImmutableSet.of("/", "/frameworks", "/internal/frameworks");

    /**
     * When true, processSelfInternal collects only sections, so the set given to setParentChild
     * holds no rule, extracts, /ce or type children.
     */
    private boolean processSectionsOnly;

    protected RootInfo(Repo repo) {
        super(repo);
    }

    /**
     * Returns this so it can be chained. It only affects scans that run after it is called.
     */
    public RootInfo setProcessSectionsOnly(boolean processSectionsOnly) {
        this.processSectionsOnly = processSectionsOnly;
        return this;
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        Repo repo = getRepo();
        // Children from every branch go into one set, so the same info object added twice
        // collapses by equals.
        Set<AnyInfo> children = new HashSet<>();

        // Setup /frameworks
        if (repo.fs().exists("/frameworks")) {
            // Only the direct subdirectories become children here. Deeper sections are found
            // later, when each SectionInfo processes itself.
            List<String> frameworkRoots = repo.listDirs("/frameworks", this);
            for (String path : frameworkRoots) {
                SectionInfo sectionInfo = repo.sectionInfo(path);
                children.add(sectionInfo);
            }
        }

        // Setup /internal/frameworks
        if (repo.fs().exists("/internal/frameworks")) {
            List<String> frameworkRoots = repo.listDirs("/internal/frameworks", this);
            for (String path : frameworkRoots) {
                SectionInfo sectionInfo = repo.sectionInfo(path);
                children.add(sectionInfo);
            }
        }

        if (!processSectionsOnly) {
            // Setup /internal/rules
            if (repo.fs().exists("/internal/rules")) {
                List<String> dirs = repo.listDirs("/internal/rules", this);
                for (String dir : dirs) {
                    // Within each rules subdirectory, only listed files ending in .yaml become
                    // InternalRuleInfo children; other files are skipped.
                    for (String path : repo.listFiles(dir, this)) {
                        if (path.endsWith(".yaml")) {
                            InternalRuleInfo internalRuleInfo = repo.internalRuleInfo(path);
                            children.add(internalRuleInfo);
                        }
                    }
                }
            }

            // Setup /extracts
            if (repo.fs().exists("/extracts")) {
                List<String> extractTypes = repo.listDirs("/extracts", this);
                for (String extractTypePath : extractTypes) {
                    List<String> extractFiles = repo.listFiles(extractTypePath, this);
                    for (String extractFile : extractFiles) {
                        if (extractFile.endsWith(".yaml")) {
                            ExtractsInfo extractsInfo = repo.extractsInfo(extractFile);
                            children.add(extractsInfo);
                        }
                    }
                }
            }

            // Setup /ce
            if (repo.fs().exists("/ce")) {
                // folderInfo declares the checked DirException. Since /ce exists at this point,
                // the exception is rethrown as an unchecked IllegalStateException instead of being
                // declared.
                try {
                    FolderInfo folderInfo = repo.folderInfo("/ce");
                    children.add(folderInfo);
                } catch (DirException e) {
                    // Really, won't happen
                    throw new IllegalStateException("This should not be thrown, /ce should be a folder directory");
                }
            }

            // Setup /types
            if (repo.fs().exists("/types")) {
                List<String> types = repo.listDirs("/types", this);
                for (String type : types) {
                    TypeInfo typeInfo = repo.typeInfo(type);
                    children.add(typeInfo);
                }
            }
        }

        // The change result is whatever setParentChild reports for the new child set.
        return repo.setParentChild(this, children);
    }

    @Override
    public String getPath() {
        // The empty string marks the root, unlike every other info, which returns its directory or
        // file path.
        return "";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public Set<String> getPaths() {
        return PATHS;
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        // The root records no references, so it always reports no change.
        return false;
    }

    @Override
    public boolean processFlagsInternal() {
        return false;
    }

    @Override
    public String toString() {
        return "(Root)";
    }
}
