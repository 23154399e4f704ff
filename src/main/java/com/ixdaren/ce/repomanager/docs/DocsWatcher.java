/*
 * Keeps generated markdown in step with the repository by registering a WatchService on every
 * directory the Repo reports as used and collecting changed paths into a shared synchronized set.
 * The watch loop fills that set on the calling thread, and a single-threaded scheduler drains it
 * once no new path has arrived for about 100 ms, so a burst of events becomes one batch. Each
 * batch goes through Repo.handleUpdate, Docs.invalidate and the per-type writers, and then the
 * flags and repository pages are rewritten. Directories the Repo discovers later get watchers
 * through a listener that is installed before the loop starts.
 */
package com.ixdaren.ce.repomanager.docs;

import com.ixdaren.ce.repomanager.info.AnyInfo;
import com.ixdaren.ce.repomanager.info.Repo;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Watches a {@link Docs} object and updates markdown files.
 */
public final class DocsWatcher {
    /**
     * Used only to print the registration time in seconds, so 1234 ms prints as 1.234.
     */
    private static final double MILLIS_PER_SECOND = 1000.0;
    /**
     * The quiet period: a scheduled drain goes ahead only if no new path arrived during this
     * interval.
     */
    private static final long PROCESSING_DELAY_MS = 100;

    /**
     * With one thread, two drains never overlap each other, but they do run alongside the watch
     * loop.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final Docs docs;
    /**
     * Shared by the watch thread and the executor thread; single add and size calls are
     * synchronized by the wrapper, but copy-then-clear needs the explicit lock taken below.
     */
    private final Set<Path> buffer = Collections.synchronizedSet(new HashSet<>());
    /**
     * Time at which the buffer last grew; each scheduled task compares against it to tell whether
     * it is the most recent one.
     */
    private long lastUpdate;

    public DocsWatcher(Docs docs) {
        this.docs = docs;
    }

    public void watch() throws IOException {
        WatchService watchService = FileSystems.getDefault().newWatchService();

        Repo repo = docs.repo();
        // Only entries with a non-null value are watched; each key is a directory string that the
        // repo file system turns into a Path.
        List<String> dirs = repo.getUsedDirs().entrySet().stream()
                .filter(e -> e.getValue() != null)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        Stopwatch stopwatch = Stopwatch.createStarted();
        System.out.print("Registering " + dirs.size() + " watchers... ");
        for (String dir : dirs) {
            repo.fs().pathOf(dir).register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        }
        System.out.println("Done in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) / MILLIS_PER_SECOND + ".");

        // The same three event kinds are registered for late directories; a failure is only
        // printed, and that directory then stays unwatched.
        repo.setUsedDirsListener(path -> {
            System.out.println("Registering new watcher for " + path);
            try {
                repo.fs().pathOf(path).register(
                        watchService,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });

        while (true) {
            try {
                // Blocks until some registered directory has pending events.
                WatchKey key = watchService.take();
                Path watchable = (Path) key.watchable();
                // The size is taken before adding so that events for paths that are already
                // buffered do not schedule another drain.
                int bufferSize = buffer.size();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // An overflow event has no context: the events of the whole directory were lost
                    Path actualPath = event.context() == null ? watchable : watchable.resolve((Path) event.context());
                    buffer.add(actualPath);
                }
                // Without a reset the key is not signalled again and that directory would stop
                // reporting events.
                key.reset();
                // Debounce: each growth stamps lastUpdate and schedules a check 100 ms later.
                // Example: growth at t=0 and t=50 schedules checks at 100 and 150; at 100 the gap
                // is only 50 ms, so that check does nothing; at 150 the gap is 100 ms, so that
                // check drains both paths.
                if (bufferSize != buffer.size()) {
                    lastUpdate = System.currentTimeMillis();
                    executor.schedule(() -> {
                        // Greater than 99 is the same as at least 100 whole milliseconds.
                        if (System.currentTimeMillis() - lastUpdate > PROCESSING_DELAY_MS - 1) {
                            // An earlier task may already have drained everything.
                            if (buffer.isEmpty()) {
                                return;
                            }
                            Set<Path> copy;
                            // Locking the synchronized set uses the same monitor as its own
                            // methods, so an add from the watch thread cannot slip in between the
                            // copy and the clear and be lost.
                            synchronized (buffer) {
                                copy = new HashSet<>(buffer);
                                buffer.clear();
                            }
                            processBuffer(copy);
                        }
                    }, PROCESSING_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // Interruption is the only way the loop ends.
                break;
            }
        }
    }

    /**
     * Every changed info is invalidated before any page is written, so no writer runs while part
     * of the batch is still cached in its old state.
     */
    private void processBuffer(Set<Path> buf) {
        try {

            System.out.println("Received updates for " + buf.size() + " files...");

            Repo.Changes changedInfos = new Repo.Changes();
            Repo.Changes changedReferences = new Repo.Changes();
            Repo.Changes changedFlags = new Repo.Changes();

            for (Path path : buf) {
                // The three accumulators collect results across all paths in the batch before
                // anything is written.
                docs.repo().handleUpdate(path, changedInfos, changedReferences, changedFlags);
            }

            Repo.Changes allChanges = new Repo.Changes()
                    .addAll(changedInfos)
                    .addAll(changedReferences)
                    .addAll(changedFlags);

            // With no changes, the flags and repository pages are not rewritten either.
            if (allChanges.size() == 0) {
                return;
            }

            for (AnyInfo anyInfo : allChanges.get()) {
                docs.invalidate(anyInfo);
            }

            Repo.Changes regenerated = new Repo.Changes();
            for (AnyInfo anyInfo : allChanges.get()) {
                // Skips an info that has already been written in this batch, because it can appear
                // in more than one of the merged change sets.
                if (!regenerated.contains(anyInfo)) {
                    docs.getWriter(anyInfo.getClass()).write(docs, anyInfo);
                    regenerated.add(anyInfo);
                }
            }

            System.out.println("Regenerated " + regenerated.size() + " files total");

            // The summary pages are written after the individual pages, once per batch.
            docs.writeFlags();
            docs.writeRepository();

        } catch (Exception ex) {
            // Printing here keeps the failure visible; otherwise it would be held silently in the
            // unobserved future of the scheduled task.
            ex.printStackTrace();
        }
    }
}
