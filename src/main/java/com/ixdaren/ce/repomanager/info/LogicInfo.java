/*
 * Models one logic YAML file inside a policy directory and attaches it to that directory's
 * PolicyInfo at construction. processSelfInternal reloads the logic YAML and its companion
 * test-results YAML and rebuilds the requirement set from the extracts and test data files the
 * logic names, resolving each against the policy directory. When anything changed, it drops the
 * cached generation bundle. processFlagsInternal reads those requirements and compares MD5 hashes
 * of the generation bundle with those recorded in the test results to decide whether results are
 * missing, stale, passing or failing. Flags therefore reflect the most recent self pass.
 */
package com.ixdaren.ce.repomanager.info;

import com.ixdaren.ce.repomanager.info.file.RepoFile;
import com.ixdaren.ce.repomanager.info.file.YamlFile;
import com.ixdaren.ce.repomanager.model.ExtractsFileImport;
import com.ixdaren.ce.repomanager.model.LogicFile;
import com.ixdaren.ce.repomanager.model.RelatedList;
import com.ixdaren.ce.repomanager.model.TestDataFile;
import com.ixdaren.ce.repomanager.model.TestResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class LogicInfo extends AnyInfo {
    private final String path;
    private final String testResultsPath;
    private YamlFile<LogicFile> logicYaml;
    @Nullable
    private YamlFile<TestResults> testResultsYaml;
    /**
     * Lazily built by getGenerationBundle; null means not yet built or discarded after a change.
     */
    private List<RepoFile> generationBundle;

    public LogicInfo(Repo repo, String path) {
        super(repo);
        this.path = path;
        // Derived once from the logic path, e.g. "p/prod.logic.yaml" gives
        // "p/prod.test-results.yaml".
        this.testResultsPath = Paths.logicYamlToTestResultsYaml(path);
        final PolicyInfo parent;
        try {
            // The logic's parent directory must be a policy directory; a DirException is rethrown
            // unchecked so construction fails outright.
            parent = repo.policyInfo(repo.fs().parentPath(path));
        } catch (DirException e) {
            throw new RuntimeException("Logic's " + path + " parent can't be created", e);
        }
        repo.addParentChild(parent, this);
    }

    @Override
    protected boolean processSelfInternal() throws IOException {
        final Repo repo = getRepo();

        boolean changed = false;

        // Unlike the test results, the logic YAML is required: a load failure propagates as
        // IOException.
        YamlFile<LogicFile> newLogicYaml = new YamlFile<>(repo, this, path, LogicFile.class);
        if (!Objects.equals(this.logicYaml, newLogicYaml)) {
            changed = true;
            this.logicYaml = newLogicYaml;
        }

        YamlFile<TestResults> newTestResultsYaml;
        // Missing or unreadable test results are tolerated; the null value later yields
        // LOGIC_TEST_RESULTS_MISSING when the logic has test data.
        try {
            newTestResultsYaml = new YamlFile<>(repo, this, this.testResultsPath, TestResults.class);
        } catch (IOException e) {
            newTestResultsYaml = null;
        }
        if (!Objects.equals(this.testResultsYaml, newTestResultsYaml)) {
            changed = true;
            this.testResultsYaml = newTestResultsYaml;
        }

        // Collect extracts and test data files as requirements, resolved relative to the parent policy
        final PolicyInfo parent = (PolicyInfo) repo.getParent(this);
        // Reads the logicYaml just assigned above, so requirements follow the newest content.
        LogicFile pojo = logicYaml.getPojo();
        final Set<AnyInfo> requirements = new HashSet<>();
        if (pojo.getImportExtracts() != null) {
            processExtracts(parent, pojo.getImportExtracts(), requirements);
        }
        // Extracts imported by related lists feed the same set as top-level imports.
        if (pojo.getRelatedLists() != null) {
            for (RelatedList relatedList : pojo.getRelatedLists()) {
                if (relatedList.getImportExtracts() != null) {
                    processExtracts(parent, relatedList.getImportExtracts(), requirements);
                }
            }
        }
        if (pojo.getTestData() != null && !pojo.getTestData().isEmpty()) {
            for (TestDataFile testDataFile : pojo.getTestData()) {
                // Test data file names in the logic are resolved against the parent policy's
                // directory, not against the repo root.
                String testDataRepoPath = repo.fs().relativePath(parent.getPath(), testDataFile.getFile());
                TestDataInfo testDataInfo = repo.testDataInfo(testDataRepoPath);
                requirements.add(testDataInfo);
            }
        }
        // A change in requirements alone also counts as a change, which discards the bundle below.
        if (repo.requirements().set(this, requirements)) {
            changed = true;
        }
        // Discard cached generationBundle
        if (changed) {
            // The bundle's file list and hashes depend on the files just reloaded and on the
            // requirement graph, so any change makes the cache stale.
            this.generationBundle = null;
        }

        return changed;
    }

    private void processExtracts(PolicyInfo parent, List<ExtractsFileImport> importExtracts, Set<AnyInfo> requirements) throws IOException {
        final Repo repo = this.getRepo();
        for (ExtractsFileImport imp : importExtracts) {
            String extractsRepoPath = repo.fs().relativePath(parent.getPath(), imp.getFile());
            ExtractsInfo extractsInfo = repo.extractsInfo(extractsRepoPath);
            requirements.add(extractsInfo);
        }
    }

    @Override
    protected boolean processReferencesInternal() throws IOException {
        final Repo repo = this.getRepo();
        Set<AnyInfo> references = new HashSet<>();
        // The input type path is "/types/" plus the input object name, e.g. "Foo" gives
        // "/types/Foo".
        String inputType = "/types/" + this.logicYaml.getPojo().getInputObject();
        references.add(repo.typeInfo(inputType));
        return repo.references().set(this, references);
    }

    @Override
    public boolean processFlagsInternal() {
        Set<Flag> flags = new HashSet<>();

        boolean isUnitTest = false;

        // Unit-test logic is exempt from the extracts check but still goes through the test data
        // checks below.
        if (Paths.isUnitTestLogicYaml(path)) {
            flags.add(Flag.UNIT_TEST_LOGIC);
            isUnitTest = true;
        }

        if (!isUnitTest) {
            // unit tests may not have extracts, other logic should have
            if (this.getRepo().requirements().getToList(this, ExtractsInfo.class).isEmpty()) {
                flags.add(Flag.LOGIC_WITHOUT_EXTRACTS);
            } else {
                flags.add(Flag.LOGIC_WITH_EXTRACTS);
            }
        }

        if (this.getRepo().requirements().getToList(this, TestDataInfo.class).isEmpty()) {
            flags.add(Flag.LOGIC_WITHOUT_TEST_DATA);
        } else {
            flags.add(Flag.LOGIC_WITH_TEST_DATA);
            // Logic with test data should have test results
            if (this.testResultsYaml == null) {
                flags.add(Flag.LOGIC_TEST_RESULTS_MISSING);
            } else {
                // Test results exist
                TestResults testResults = this.testResultsYaml.getPojo();
                // Check that test results were produced from the current files
                Set<String> generationMd5Hashes = null;
                try {
                    // An IOException while building the bundle is rethrown unchecked because this
                    // method declares no checked exceptions.
                    generationMd5Hashes = this.getGenerationBundle().stream()
                            .map(RepoFile::getMd5Hash).collect(Collectors.toSet());
                } catch (IOException e) {
                    throw new RuntimeException("Can't compute generation bundle for logic " + this, e);
                }
                // Both sides are compared as sets, so order and duplicates do not matter; any file
                // added, removed or edited since the test run changes the hash set and marks the
                // results stale.
                Set<String> testMd5Hashes = testResults.getUsedFiles().stream()
                        .map(TestResults.FileSnapshot::getMd5Hash).collect(Collectors.toSet());
                if (!generationMd5Hashes.equals(testMd5Hashes)) {
                    flags.add(Flag.LOGIC_TEST_RESULTS_STALE);
                } else {
                    // Check that all results are matching
                    Boolean allMatch = testResults.getRows().stream()
                            .map(TestResults.Row::isMatch)
                            .filter(match -> match == false)
                            .findFirst()
                            .orElse(true);
                    if (allMatch) {
                        flags.add(Flag.LOGIC_TEST_RESULTS_SUCCESS);
                    } else {
                        flags.add(Flag.LOGIC_TEST_RESULTS_FAIL);
                    }
                }
            }
        }

        return this.setFlags(flags);
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public boolean isAvailable() {
        return logicYaml != null;
    }

    public YamlFile<LogicFile> getLogicYaml() {
        return logicYaml;
    }

    @Nullable
    public YamlFile<TestResults> getTestResultsYaml() {
        return testResultsYaml;
    }

    @Override
    public String toString() {
        return "LogicInfo " + this.path;
    }

    /**
     * Builds the list once and caches it: first the parent policy's YAML, then, for this logic and
     * each successor the repo visits, its logic YAML, extracts YAML or test data JSON. Exact class
     * comparison means only these three classes contribute files. A fresh Changes object is passed
     * and not used afterwards.
     */
    public List<RepoFile> getGenerationBundle() throws IOException {
        if (generationBundle == null) {
            generationBundle = new ArrayList<>();
            // Add the parent policy file
            final Repo repo = this.getRepo();
            final PolicyInfo parent = repo.getParent(this, PolicyInfo.class);
            generationBundle.add(parent.getYamlFile());

            // Add files of this logic and of its successors
            repo.executeWithSuccessors(this,
                    new Repo.Changes(),
                    anyInfo -> {
                        if (anyInfo.getClass().equals(LogicInfo.class)) {
                            generationBundle.add(((LogicInfo) anyInfo).getLogicYaml());
                        } else if (anyInfo.getClass().equals(ExtractsInfo.class)) {
                            generationBundle.add(((ExtractsInfo) anyInfo).getYamlFile());
                        } else if (anyInfo.getClass().equals(TestDataInfo.class)) {
                            generationBundle.add(((TestDataInfo) anyInfo).getJsonFile());
                        }
                    }
            );
        }

        return generationBundle;
    }


}
