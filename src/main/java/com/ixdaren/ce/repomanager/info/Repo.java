/*
 * Models a repository on disk as a registry of info objects, one per path, built lazily by the
 * typed factory methods and held in infoByPath. It records which info owns each file and directory
 * it reads, keeps a parent-child tree checked against a fixed set of allowed class pairs, and
 * keeps two graphs, requirements and references. Processing runs in phases: processSelf on every
 * unprocessed info until none remain, then a references pass, repeated as a new round while any
 * references change, then one flags pass. handleUpdate maps a changed filesystem path to its
 * owning info, reprocesses it, collects the infos it touches, and reruns the phases.
 */
package com.ixdaren.ce.repomanager.info;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ixdaren.ce.repomanager.Mappers;
import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class Repo {

    /**
     * Stopwatch milliseconds are divided by this double so timings print with fractions, e.g. 1530
     * ms / 1000.0 = 1.53 seconds.
     */
    public static final double MILLIS_PER_SECOND = 1000.0;
    private final Path repositoryPath;
    private final Fs fs;
    private final RootInfo rootInfo;
    /**
     * Internal id to path, loaded from /internal-id-map.json when present, otherwise empty; read
     * only through convertInternalIdToPath.
     */
    private final Map<String, String> internalIdMap;
    /**
     * Internal id to a list of section strings, loaded from /internal-rule-sections.json when
     * present, otherwise empty.
     */
    private final Map<String, List<String>> internalRuleSections;
    /**
     * Directory path to owning info; once a path has an owner, only that same owner may claim it
     * again. TreeMap keeps entries sorted by path.
     */
    private final Map<String, AnyInfo> usedDirs = new TreeMap<>();
    /**
     * File path to owning info, filled by readAndRegisterFile under the same single-owner rule as
     * usedDirs.
     */
    private final Map<String, AnyInfo> usedFiles = new TreeMap<>();
    /**
     * LinkedHashMultimap keeps infos per flag in insertion order and ignores a repeated flag/info
     * pair.
     */
    private final Multimap<Flag, AnyInfo> flaggedInfo = LinkedHashMultimap.create();
    /**
     * Holds at most one info per path; a path stays bound to the class that first claimed it.
     * Being a TreeMap, every processing pass visits infos in path order.
     */
    private final Map<String, AnyInfo> infoByPath = new TreeMap<>();
    /**
     * parentToChild and childToParent are two views of one tree and are only changed together, in
     * addParentChild, removeParentChild and setParentChild.
     */
    private final Multimap<AnyInfo, AnyInfo> parentToChild = HashMultimap.create();
    private final Map<AnyInfo, AnyInfo> childToParent = new HashMap<>();
    /**
     * Edges are registered for LogicInfo to TestDataInfo and LogicInfo to ExtractsInfo;
     * executeWithSuccessors follows getToList, executePredecessors follows getFromList.
     */
    private final Graph requirements = new Graph("requiring", "required")
            .addValidRelationship(LogicInfo.class, TestDataInfo.class)
            .addValidRelationship(LogicInfo.class, ExtractsInfo.class);
    /**
     * Walked transitively by executeReferences in either or both directions.
     */
    private final Graph references = new Graph("referencing", "referenced")
            .addValidRelationship(PolicyInfo.class, SectionInfo.class)
            .addValidRelationship(PolicyInfo.class, InternalRuleInfo.class)
            .addValidRelationship(LogicInfo.class, TypeInfo.class)
            .addValidRelationship(InternalRuleInfo.class, SectionInfo.class)
            .addValidRelationship(SectionInfo.class, SectionInfo.class);
    /**
     * Optional; when set, it is told about each directory path the first time it is registered.
     */
    private UsedDirsListener usedDirsListener;

    /**
     * A missing JSON file yields an empty map, so lookups return Optional.empty; unreadable or
     * malformed JSON propagates as IOException from the constructor.
     */
    public Repo(final Path repositoryPath) throws IOException {
        this.repositoryPath = repositoryPath;
        this.fs = new Fs(repositoryPath);
        this.rootInfo = new RootInfo(this);
        if (fs.exists("/internal-id-map.json")) {
            // The anonymous TypeReference subclass keeps the generic type, so Jackson builds a
            // HashMap<String, String> rather than an untyped map.
            final TypeReference<HashMap<String, String>> internalIdMapTypeRef = new TypeReference<HashMap<String, String>>() {
            };
            this.internalIdMap = Mappers.OBJECT_MAPPER.readValue(fs.readFile("/internal-id-map.json"), internalIdMapTypeRef);
        } else {
            this.internalIdMap = new HashMap<>();
        }
        if (fs.exists("/internal-rule-sections.json")) {
            final TypeReference<HashMap<String, List<String>>> internalRuleSectionsTypeRef = new TypeReference<HashMap<String, List<String>>>() {
            };
            this.internalRuleSections = Mappers.OBJECT_MAPPER.readValue(fs.readFile("/internal-rule-sections.json"), internalRuleSectionsTypeRef);
        } else {
            this.internalRuleSections = new HashMap<>();
        }
    }

    /**
     * Whitelist of allowed exact class pairs; equals is used, so subclasses never match. Since &&
     * binds tighter than ||, each line is one pair. Example: SectionInfo under SectionInfo passes,
     * allowing nested sections, while LogicInfo under FolderInfo throws.
     */
    private static void validateParentChild(final Class<? extends AnyInfo> parent, final Class<? extends AnyInfo> child) {
        if (child.equals(FolderInfo.class) && (parent.equals(RootInfo.class) || parent.equals(FolderInfo.class))
                || child.equals(PolicyInfo.class) && parent.equals(FolderInfo.class)
                || child.equals(LogicInfo.class) && parent.equals(PolicyInfo.class)
                || child.equals(ExtractsInfo.class) && parent.equals(TypeInfo.class)
                || child.equals(TestDataInfo.class) && parent.equals(RootInfo.class)
                || child.equals(SectionInfo.class) && (parent.equals(RootInfo.class) || parent.equals(SectionInfo.class))
                || child.equals(InternalRuleInfo.class) && parent.equals(RootInfo.class)
                || child.equals(TypeInfo.class) && parent.equals(RootInfo.class)) {
            // valid
        } else {
            throw new IllegalArgumentException("Unsupported parent-child relationship. Parent: " + parent + "; Child: " + child);
        }
    }

    public Fs fs() {
        return fs;
    }

    /**
     * The file argument is used only in the error message; an IOException from the YAML mapper is
     * rethrown unchecked so callers need no throws clause.
     */
    public <T> T deserialize(final String content, final Class<T> type, final String file) {
        try {
            return Mappers.YAML_MAPPER.readValue(content, type);
        } catch (final IOException e) {
            throw new RuntimeException("Can't deserialize file " + file, e);
        }
    }

    /**
     * Claims the file for setOwner before reading it, so the claim is recorded even if the read
     * then fails. Repeat reads by the same owner are allowed; a second, different owner throws and
     * the file is not read.
     */
    public String readAndRegisterFile(final String path, final AnyInfo setOwner) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("readAndRegisterFile: Null path parameter");
        }
        if (setOwner == null) {
            throw new IllegalArgumentException("readAndRegisterFile: Null setOwner parameter");
        }
        if (usedFiles.containsKey(path)) {
            final AnyInfo currentOwner = usedFiles.get(path);
            // An entry mapped to null counts as unowned and is claimed.
            if (currentOwner == null) {
                usedFiles.put(path, setOwner);
            } else if (currentOwner.equals(setOwner)) {
                usedFiles.put(path, setOwner);
            } else {
                throw new RuntimeException("File '" + path + "' can't be owned by two owners: " + currentOwner + " and " + setOwner);
            }
        } else {
            usedFiles.put(path, setOwner);
        }
        return fs.readFile(path);
    }

    /**
     * Same single-owner rule as for files; the listener is told only when the key is new, not when
     * an existing entry is claimed again.
     */
    public void setDirOwner(final String path, final AnyInfo setOwner) {
        if (path == null) {
            throw new IllegalArgumentException("setDirOwner: Null path parameter");
        }
        if (setOwner == null) {
            throw new IllegalArgumentException("setDirOwner: Null setOwner parameter");
        }
        if (usedDirs.containsKey(path)) {
            final AnyInfo currentOwner = usedDirs.get(path);
            if (currentOwner == null) {
                usedDirs.put(path, setOwner);
            } else if (currentOwner.equals(setOwner)) {
                usedDirs.put(path, setOwner);
            } else {
                throw new RuntimeException("Dir '" + path + "' can't be owned by two owners: " + currentOwner + " and " + setOwner);
            }
        } else {
            usedDirs.put(path, setOwner);
            if (usedDirsListener != null) {
                usedDirsListener.added(path);
            }
        }
    }

    /**
     * Listing a directory is itself a claim: the directory is registered to setOwner before its
     * files are returned.
     */
    public List<String> listFiles(final String path, final AnyInfo setOwner) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("listFiles: Null path parameter");
        }
        if (setOwner == null) {
            throw new IllegalArgumentException("listFiles: Null setOwner parameter");
        }
        setDirOwner(path, setOwner);
        return fs().listFiles(path);
    }

    public List<String> listDirs(final String path, final AnyInfo setOwner) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("listDirs: Null path parameter");
        }
        if (setOwner == null) {
            throw new IllegalArgumentException("listDirs: Null setOwner parameter");
        }
        setDirOwner(path, setOwner);
        return fs.listDirs(path);
    }

    /**
     * Iterates a snapshot so infos created while processing can be added to infoByPath without
     * disturbing the loop; they are picked up by the next call. Counts infos processed, not infos
     * changed, so the result is 0 only once every info is self-processed.
     */
    private int callProcessSelf(final Changes changedInfos) throws IOException {
        int processed = 0;
        for (final AnyInfo info : ImmutableList.copyOf(infoByPath.values())) {
            if (!info.isSelfProcessed()) {
                if (info.processSelf()) {
                    changedInfos.add(info);
                }
                processed++;
            }
        }
        return processed;
    }

    /**
     * Unlike the self pass, every info is asked each time; only infos reporting a change are
     * counted and recorded.
     */
    private int callProcessReferences(final Changes changedReferences) throws IOException {
        int changed = 0;
        for (final AnyInfo info : ImmutableList.copyOf(infoByPath.values())) {
            if (info.processReferences()) {
                changedReferences.add(info);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Skips infos whose flags are already processed; the count includes infos that processed but
     * reported no change.
     */
    private int callProcessFlags(final Collection<? extends AnyInfo> infos, final Changes changedFlags) throws IOException {
        int processed = 0;
        for (final AnyInfo info : infos) {
            if (!info.isFlagsProcessed()) {
                if (info.processFlags()) {
                    changedFlags.add(info);
                }
                processed++;
            }
        }
        return processed;
    }

    /**
     * Runs self/reference rounds to a fixed point, then a single flags pass over all infos,
     * printing the elapsed time.
     */
    public void processParsed(final Changes changedInfos, final Changes changedReferences, final Changes changedFlags) throws IOException {
        processParsed(1, changedInfos, changedReferences);
        final Stopwatch stopwatch = Stopwatch.createStarted();
        System.out.print("Processing Flags: ");
        final int infos = callProcessFlags(infoByPath.values(), changedFlags);
        System.out.print("Infos: " + infos + "; ");
        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLIS_PER_SECOND + " seconds");
    }

    /**
     * The inner loop repeats self passes until one finds nothing unprocessed, e.g. 5 infos, then 3
     * created by them, then 0. One references pass follows; if it reports any change, a new round
     * starts, because reference processing may leave infos still to be self-processed. Rounds stop
     * only when a references pass reports no change.
     */
    private void processParsed(final int round, final Changes changedInfos, final Changes changedReferences) throws IOException {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        System.out.print("Processing #" + round + ": ");
        int processedInfos;
        do {
            processedInfos = callProcessSelf(changedInfos);
            System.out.print("Infos: " + processedInfos + "; ");
        } while (processedInfos != 0);
        final int processedReferences = callProcessReferences(changedReferences);
        System.out.print("References for Infos: " + processedReferences + "; ");
        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLIS_PER_SECOND + " seconds");
        if (processedReferences > 0) {
            processParsed(round + 1, changedInfos, changedReferences);
        }
    }

    /**
     * Processes only the root; infos it creates are handled later by processParsed.
     */
    public void parseRoot() throws IOException {
        rootInfo.processSelf();
    }

    /**
     * Gets or creates the policy, then processes it, its children and what they require; the
     * Changes set only serves as the visited set here and is discarded.
     */
    public PolicyInfo parseAndProcessPolicy(final String path) throws DirException, IOException {
        final PolicyInfo policyInfo = policyInfo(path);
        final Repo.Changes changes = new Repo.Changes();
        processWithSuccessors(policyInfo, changes);
        return policyInfo;
    }

    /**
     * Processing starts at the logic's parent, so the parent and all of its children, including
     * this logic, are processed; the logic must already have a parent recorded.
     */
    public LogicInfo parseAndProcessLogic(final String path) throws DirException, IOException {
        final LogicInfo logicInfo = logicInfo(path);
        final Repo.Changes changes = new Repo.Changes();
        processWithSuccessors(logicInfo.getParent(), changes);
        return logicInfo;
    }

    public void processWithSuccessors(final AnyInfo anyInfo, final Changes changes) throws IOException {
        executeWithSuccessors(anyInfo, changes, AnyInfo::processSelf);
    }

    /**
     * Depth-first, pre-order: the info itself, then its children, then the infos it requires.
     * Changes is the visited set, so a shared or cyclic node runs once. Example: policy P with
     * logic L requiring test data T gives P, L, T; a second logic also requiring T skips it. A
     * node is marked only after consumer succeeds.
     */
    public void executeWithSuccessors(final AnyInfo anyInfo, final Changes changes, final AnyInfoConsumer consumer) throws IOException {
        if (changes.contains(anyInfo)) {
            return;
        }
        consumer.accept(anyInfo);
        changes.add(anyInfo);
        for (final AnyInfo child : getChildren(anyInfo)) {
            executeWithSuccessors(child, changes, consumer);
        }
        for (final AnyInfo required : requirements().getToList(anyInfo)) {
            executeWithSuccessors(required, changes, consumer);
        }
    }

    /**
     * Walks upward: the parent chain, stopping below the root, and every info that requires this
     * one, recursively. The start info itself is neither consumed nor marked. Requires anyInfo to
     * have a parent recorded.
     */
    public void executePredecessors(final AnyInfo anyInfo, final Changes changes, final AnyInfoConsumer consumer) throws IOException {
        final AnyInfo parent = getParent(anyInfo);
        if (!parent.equals(rootInfo)) {
            if (!changes.contains(parent)) {
                consumer.accept(parent);
                changes.add(parent);
                executePredecessors(parent, changes, consumer);
            }
        }
        for (final AnyInfo requiring : requirements().getFromList(anyInfo)) {
            if (!changes.contains(requiring)) {
                consumer.accept(requiring);
                changes.add(requiring);
                executePredecessors(requiring, changes, consumer);
            }
        }
    }

    /**
     * Consumes every info reachable through the references graph: FORWARD follows getToList,
     * BACKWARD follows getFromList, BOTH follows both at each step and so reaches the whole
     * connected group. The start info is consumed only if a cycle leads back to it.
     */
    public void executeReferences(final AnyInfo anyInfo, final Changes changes, final AnyInfoConsumer consumer, final Direction direction) throws IOException {
        if (Direction.FORWARD.equals(direction) || Direction.BOTH.equals(direction)) {
            for (final AnyInfo ref : references().getToList(anyInfo)) {
                if (!changes.contains(ref)) {
                    consumer.accept(ref);
                    changes.add(ref);
                    executeReferences(ref, changes, consumer, direction);
                }
            }
        }
        if (Direction.BACKWARD.equals(direction) || Direction.BOTH.equals(direction)) {
            for (final AnyInfo ref : references().getFromList(anyInfo)) {
                if (!changes.contains(ref)) {
                    consumer.accept(ref);
                    changes.add(ref);
                    executeReferences(ref, changes, consumer, direction);
                }
            }
        }
    }

    public void handleUpdate(final Path pathIn, final Changes changedInfos, final Changes changedReferences, final Changes changedFlags) throws IOException {
        // Converted first because every map and Fs call below uses the repository's own path form.
        final String path = fs.pathToOurFormat(pathIn);

        if (Paths.isIgnored(path)) {
            return;
        }

        System.out.println("Repo handles update for '" + path + "'");

        if (fs.exists(path)) {
            // An exact owner means a known file or directory changed; otherwise the nearest
            // registered ancestor is reprocessed so it can pick up the new path.
            AnyInfo owner = findOwner(path);
            if (owner == null) {
                System.out.println("  New path. Searching for deepest existing parent");
                owner = findDeepestOwner(path);
            } else {
                System.out.println("  Path with existing owner. Need to update. Owner: " + owner);
            }
            if (owner == null) {
                System.out.println("  Can't find any owner for: " + path);
                return;
            }
            final boolean selfChanged = owner.processSelfInternal();
            if (selfChanged) {
                changedInfos.add(owner);
            }
            // The no-op consumer means this walk only adds the owner's parents and requiring infos
            // to changedInfos.
            executePredecessors(owner, changedInfos, i -> {
            });
            // Collected before references are reprocessed, so infos the owner stops referencing
            // are still reported.
            executeReferences(owner, changedReferences, i -> {
            }, Direction.BOTH);
            final boolean referencesChanged = owner.processReferencesInternal();
            if (referencesChanged) {
                // A second walk after the change adds newly referenced infos; those already
                // recorded are skipped by the Changes check.
                executeReferences(owner, changedReferences, i -> {
                }, Direction.BOTH);
            }
            final boolean flagsChanged = owner.processFlagsInternal();
            if (flagsChanged) {
                changedFlags.add(owner);
            }
            // Settles infos created or left unprocessed by the steps above and reruns the flags
            // pass over all infos.
            processParsed(changedInfos, changedReferences, changedFlags);
        } else {
            final AnyInfo owner = findOwner(path);
            if (owner == null) {
                System.out.println("  Deleted path without owner");
            } else {
                System.out.println("  Deleted path with existing owner. Need to delete owner and all references. Owner: " + owner);
            }
        }
    }


    public Collection<AnyInfo> getInfos() {
        return infoByPath.values();
    }

    /**
     * Matches the exact class, so subclasses are excluded; returns a new list, and the cast cannot
     * fail because the class was just compared.
     */
    public <T extends AnyInfo> Collection<T> getInfos(final Class<T> infoClass) {
        return infoByPath.values().stream().filter(info -> infoClass.equals(info.getClass())).map(info -> (T) info).collect(Collectors.toList());
    }

    /**
     * Adding the same flag to the same info twice has no further effect.
     */
    public void addFlag(final AnyInfo anyInfo, final Flag flag) {
        flaggedInfo.put(flag, anyInfo);
    }

    public void removeFlag(final AnyInfo anyInfo, final Flag flag) {
        flaggedInfo.remove(flag, anyInfo);
    }

    /**
     * This getter and the two below return the live maps, so changes made by a caller change the
     * Repo.
     */
    public Multimap<Flag, AnyInfo> getFlaggedInfo() {
        return flaggedInfo;
    }

    public Map<String, AnyInfo> getUsedDirs() {
        return usedDirs;
    }

    public Map<String, AnyInfo> getUsedFiles() {
        return usedFiles;
    }

    /**
     * Exact match only; directories are checked first, so a path present in both maps resolves to
     * its directory owner.
     */
    @Nullable
    public AnyInfo findOwner(final String path) {
        if (usedDirs.containsKey(path)) {
            return usedDirs.get(path);
        }
        if (usedFiles.containsKey(path)) {
            return usedFiles.get(path);
        }
        return null;
    }

    /**
     * Climbs through fs.parentPath until some ancestor is registered, e.g. unregistered
     * /a/b/c.yaml under registered /a/b returns the owner of /a/b.
     */
    @Nullable
    public AnyInfo findDeepestOwner(final String path) {
        if (usedDirs.containsKey(path)) {
            return usedDirs.get(path);
        }
        if (usedFiles.containsKey(path)) {
            return usedFiles.get(path);
        }
        return findDeepestOwner(fs.parentPath(path));
    }

    public void printLog() {
        System.out.println("Repo:");
        System.out.println("- infos: " + infoByPath.size());
        System.out.println("- files used: " + usedFiles.size());
        fs.printStats();
    }

    /**
     * Validation comes first, so a disallowed pair leaves both maps unchanged.
     */
    public void addParentChild(final AnyInfo parent, final AnyInfo child) {
        validateParentChild(parent.getClass(), child.getClass());
        parentToChild.put(parent, child);
        childToParent.put(child, parent);
    }

    public void removeParentChild(final AnyInfo parent, final AnyInfo child) {
        validateParentChild(parent.getClass(), child.getClass());
        parentToChild.remove(parent, child);
        childToParent.remove(child, parent);
    }

    /**
     * Replaces the parent's whole child set after validating every child, so a bad child changes
     * nothing. The snapshot is needed because the multimap view shrinks during the removal loop.
     * The early false return needs children to be a Set: a List never equals a Set, so a list
     * argument always rewrites and returns true.
     */
    public boolean setParentChild(final AnyInfo parent, final Collection<AnyInfo> children) {
        for (final AnyInfo child : children) {
            validateParentChild(parent.getClass(), child.getClass());
        }
        final Set<AnyInfo> childrenBeforeUpdate = ImmutableSet.copyOf(parentToChild.get(parent));
        if (childrenBeforeUpdate.equals(children)) {
            return false;
        }
        for (final AnyInfo child : childrenBeforeUpdate) {
            parentToChild.remove(parent, child);
            childToParent.remove(child, parent);
        }
        for (final AnyInfo child : children) {
            parentToChild.put(parent, child);
            childToParent.put(child, parent);
        }
        return true;
    }

    public Graph requirements() {
        return requirements;
    }

    public Graph references() {
        return references;
    }

    /**
     * Null for an info with no recorded parent.
     */
    public AnyInfo getParent(final AnyInfo child) {
        return childToParent.get(child);
    }

    /**
     * Checks only that parentClass may parent the child's class, not the actual parent's class;
     * the cast is unchecked, so a mismatch shows up as ClassCastException at the caller.
     */
    public <T extends AnyInfo> T getParent(final AnyInfo child, final Class<T> parentClass) {
        validateParentChild(parentClass, child.getClass());
        return (T) childToParent.get(child);
    }

    /**
     * Live view; an empty collection, never null, for an info without children.
     */
    public Collection<AnyInfo> getChildren(final AnyInfo parent) {
        return parentToChild.get(parent);
    }

    /**
     * Throws if childClass may never be a child of this parent's class; otherwise returns a new
     * set of children of exactly that class.
     */
    public <T extends AnyInfo> Collection<T> getChildren(final AnyInfo parent, final Class<T> childClass) {
        validateParentChild(parent.getClass(), childClass);
        return parentToChild.get(parent).stream().filter(child -> childClass.equals(child.getClass())).map(child -> (T) child).collect(Collectors.toSet());
    }

    public RootInfo rootInfo() {
        return rootInfo;
    }

    /**
     * Root paths are refused here because RootInfo is not a FolderInfo.
     */
    public FolderInfo folderInfo(final String path) throws DirException {
        final AnyInfo out = folderInfoOrRoot(path);
        if (out.equals(rootInfo)) {
            throw new IllegalArgumentException("Path '" + path + "' is a root path. Use folderInfoOrRoot");
        }
        return (FolderInfo) out;
    }

    /**
     * Root paths are checked first, so they never enter infoByPath as folders. Otherwise
     * get-or-create: a path held by another class, e.g. a PolicyInfo, throws
     * IllegalStateException.
     */
    public AnyInfo folderInfoOrRoot(final String path) throws DirException {
        if (rootInfo.getPaths().contains(path)) {
            return rootInfo;
        }
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new FolderInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(FolderInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + FolderInfo.class);
            }
        }
        return infoByPath.get(path);
    }

    /**
     * Same get-or-create rule as the other factories: first request creates, later ones must ask
     * for the same class.
     */
    public PolicyInfo policyInfo(final String path) throws DirException {
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new PolicyInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(PolicyInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + PolicyInfo.class);
            }
        }
        return (PolicyInfo) infoByPath.get(path);
    }

    public LogicInfo logicInfo(final String path) {
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new LogicInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(LogicInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + LogicInfo.class);
            }
        }
        return (LogicInfo) infoByPath.get(path);
    }

    public ExtractsInfo extractsInfo(final String path) {
        final AnyInfo out = extractsInfoOrRoot(path);
        if (out.equals(rootInfo)) {
            throw new IllegalArgumentException("Path '" + path + "' is a root path. Use extractsInfoOrRoot");
        }
        return (ExtractsInfo) out;
    }

    /**
     * Get-or-create under the same class rule; infoByPath only ever holds an ExtractsInfo for a
     * path taken this way.
     */
    public AnyInfo extractsInfoOrRoot(final String path) {
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new ExtractsInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(ExtractsInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + ExtractsInfo.class);
            }
        }
        return infoByPath.get(path);
    }

    public TestDataInfo testDataInfo(final String path) {
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new TestDataInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(TestDataInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + TestDataInfo.class);
            }
        }
        return (TestDataInfo) infoByPath.get(path);
    }

    public SectionInfo sectionInfo(final String path) throws DirException {
        final AnyInfo out = sectionInfoOrRoot(path);
        if (out.equals(rootInfo)) {
            throw new IllegalArgumentException("Path '" + path + "' is a root path. Use sectionInfoOrRoot");
        }
        return (SectionInfo) out;
    }

    /**
     * Root paths resolve to rootInfo, matching the SectionInfo-under-RootInfo pair allowed by
     * validateParentChild.
     */
    public AnyInfo sectionInfoOrRoot(final String path) throws DirException {
        if (rootInfo.getPaths().contains(path)) {
            return rootInfo;
        }
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new SectionInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(SectionInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + SectionInfo.class);
            }
        }
        return infoByPath.get(path);
    }

    public TypeInfo typeInfo(final String path) throws DirException {
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new TypeInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(TypeInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + TypeInfo.class);
            }
        }
        return (TypeInfo) infoByPath.get(path);
    }

    /**
     * Never creates: an unknown path gives empty, while a path held by another class still throws.
     */
    public Optional<TypeInfo> typeInfoIfExists(final String path) throws DirException {
        if (!infoByPath.containsKey(path)) {
            return Optional.empty();
        } else {
            if (!infoByPath.get(path).getClass().equals(TypeInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + TypeInfo.class);
            }
        }
        return Optional.of((TypeInfo) infoByPath.get(path));
    }

    /**
     * Empty when the id is unknown or the id map file was absent.
     */
    public Optional<String> convertInternalIdToPath(final String internalId) {
        return Optional.ofNullable(internalIdMap.get(internalId));
    }

    public Optional<List<String>> internalRuleSections(final String internalId) {
        return Optional.ofNullable(internalRuleSections.get(internalId));
    }

    public InternalRuleInfo internalRuleInfo(final String path) {
        if (!infoByPath.containsKey(path)) {
            infoByPath.put(path, new InternalRuleInfo(this, path));
        } else {
            if (!infoByPath.get(path).getClass().equals(InternalRuleInfo.class)) {
                throw new IllegalStateException("Path " + path + " already used by " + infoByPath.get(path) + " but was requested as " + InternalRuleInfo.class);
            }
        }
        return (InternalRuleInfo) infoByPath.get(path);
    }

    /**
     * Replaces any earlier listener; only directories registered after this call are reported.
     * Returns this for chaining.
     */
    public Repo setUsedDirsListener(final UsedDirsListener usedDirsListener) {
        this.usedDirsListener = usedDirsListener;
        return this;
    }

    public enum Direction {
        FORWARD,
        BACKWARD,
        BOTH
    }

    /**
     * A mutable set of infos used both as the visited set of the traversals and as the result they
     * accumulate; membership relies on AnyInfo equals and hashCode. get returns the live set.
     */
    public static final class Changes {
        private Set<AnyInfo> set = new HashSet<>();

        public boolean contains(final AnyInfo anyInfo) {
            return set.contains(anyInfo);
        }

        public void add(final AnyInfo anyInfo) {
            set.add(anyInfo);
        }

        public int size() {
            return set.size();
        }

        public Set<AnyInfo> get() {
            return set;
        }

        /**
         * Returns this, so several Changes can be merged in one expression.
         */
        public Changes addAll(final Changes changes) {
            set.addAll(changes.set);
            return this;
        }
    }

    /**
     * Receives the path exactly as passed to setDirOwner.
     */
    public interface UsedDirsListener {
        void added(String dir);
    }

    /**
     * Lets consumers throw IOException, so method references such as AnyInfo::processSelf fit;
     * their boolean result is ignored.
     */
    public interface AnyInfoConsumer {
        void accept(AnyInfo anyInfo) throws IOException;
    }
}
