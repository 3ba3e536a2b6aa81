/*
 * Builds a throwaway Gerrit site with JGit repositories under its basePath, starts an IndexApiStub
 * server on a free loopback port, writes the site's gerrit.config, secure.config and
 * teamforge-integration.config to point at it, then runs Indexer.main on the site. Each test
 * checks two outputs: the log messages that a handler on the shared logger collects, and the JSON
 * state file the server keeps, where documents sit under ids of the form
 * systemId|name|heads_branch|path. A test goes in this order: create and commit repositories,
 * optionally preseed the state file, call serve, then run the indexer. One test drives
 * TeamForgeApiIndex directly to check how refused and late change sets end. Another starts a
 * separate JVM to check the usage output.
 */
package com.galroto.codesearch.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galroto.codesearch.integration.git.GitAdapter;
import com.galroto.codesearch.util.ListenableFuture;
import com.galroto.codesearch.util.SharedkeyAesEncrypter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import indexapi.IndexApiStub;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ws.rs.ForbiddenException;

import org.eclipse.jgit.api.Git;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Indexer.main on a site made in a temporary folder, against the index API stand-in.
 */
public class IndexerTest {
    /**
     * Given both to the server and to the site's teamforge-integration.config, and it begins every
     * document id that document() looks up.
     */
    private static final String SYSTEM_ID = "exsy1001";

    /**
     * The secret the server always checks keys against. serve writes its own argument, not this
     * constant, into secure.config, so passing another value makes every request fail with 403.
     */
    private static final String SECRET = "s3cret";

    /**
     * The handler is attached under this logger name in setUp, so messages collects what the
     * indexer logs under it.
     */
    private static final Logger log = Logger.getLogger("com.galroto.codesearch");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A thread-safe list, because publish may be called from threads other than the test's while
     * assertions stream over the list.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Keeps only getMessage(), the message as passed to the logger with no level or formatting, so
     * assertions compare that exact text.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            messages.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Set only by serve. Tests that never call serve leave it null, which tearDown checks.
     */
    private IndexApiStub stub;

    private File site;

    /**
     * This is site/git, written as gerrit basePath. Every repository's git directory and
     * teamforge-integration.config live here.
     */
    private File gitRoot;

    /**
     * Kept outside the site. The server reads it once when constructed and rewrites it after each
     * index request, so a test can preseed it before serve and read results from it after a run.
     */
    private File state;

    @Before
    public void setUp() throws Exception {
        System.setProperty("gerrit.indexer.log.level", "FINER");
        site = folder.newFolder("site");
        gitRoot = new File(site, "git");
        state = new File(folder.getRoot(), "state.json");
        // Added here and removed in tearDown because the logger is shared by the whole JVM. A
        // handler left behind would keep collecting into an earlier test's list.
        log.addHandler(handler);
    }

    @After
    public void tearDown() {
        log.removeHandler(handler);
        // stop(0) closes the server at once and releases its port before the next test starts its
        // own server.
        if (stub != null) {
            stub.stop();
        }
    }

    /**
     * Creates missing parent folders first, so paths such as etc/gerrit.config or src/Main.java
     * can be written into fresh folders.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // a repository whose git directory is <basePath>/<name>.git
    private Git repository(String name) throws Exception {
        // The work tree lies under the temporary root, outside the site. Only the git directory
        // sits in basePath, so the indexer sees just name.git there.
        return Git.init().setDirectory(new File(folder.getRoot(), name)).setGitDir(new File(gitRoot, name + ".git")).call();
    }

    /**
     * Returns the new commit's id in hex. Removals go through git rm because JGit's add with the
     * pattern "." stages new and changed files but not deletions.
     */
    private String commit(Git git, Map<String, String> files, String... deleted) throws Exception {
        for (Map.Entry<String, String> file : files.entrySet()) {
            write(new File(git.getRepository().getWorkTree(), file.getKey()), file.getValue());
        }
        for (String path : deleted) {
            git.rm().addFilepattern(path).call();
        }
        git.add().addFilepattern(".").call();
        return git.commit().setMessage("change").call().getName();
    }

    // starts the stand-in with the repositories reps0, reps1... and writes the site's configuration for it
    private void serve(String secret, String... repositoryDirectories) throws Exception {
        // Each spec is id,projectId,repositoryDirectory, for example reps0,proj1,alpha. The server
        // names a repository by the last element of the directory less .git, so
        // /gerrit/git/alpha.git and alpha both name alpha, which matches the ids built by
        // document().
        List<String> repositories = new ArrayList<>();
        for (int i = 0; i < repositoryDirectories.length; i++) {
            repositories.add("reps" + i + ",proj1," + repositoryDirectories[i]);
        }
        // Port 0 lets the system pick a free port, which getPort reads back for the url below.
        stub = new IndexApiStub(0, SYSTEM_ID, SECRET, state, repositories);
        write(new File(site, "etc/gerrit.config"), "[gerrit]\n\tbasePath = " + gitRoot
                + "\n[teamforge]\n\turl = http://localhost:" + stub.getPort() + "\n");
        // Stores the argument in the encrypted form SharedkeyAesEncrypter gives. This is the one
        // place where serve's secret and the server's SECRET can differ.
        write(new File(site, "etc/secure.config"),
                "[teamforge]\n\tscmSharedSecret = " + new SharedkeyAesEncrypter().encrypt(secret) + "\n");
        // The externalSystemId matches the server's system id. A listing for another id would get
        // a 404 from the server.
        write(new File(gitRoot, "teamforge-integration.config"), "[teamforge]\n\texternalSystemId = " + SYSTEM_ID + "\n");
    }

    private void runIndexer() throws Exception {
        // The site folder is the only argument. More than one argument gives the usage, as the
        // last test checks.
        Indexer.main(new String[] {site.getPath()});
    }

    private JsonNode stored(String repositoryId) throws Exception {
        // Reads the file as the server last wrote it. path gives a missing node instead of null
        // for an absent id, so chained lookups in the helpers below never throw.
        return new ObjectMapper().readTree(state).path(repositoryId);
    }

    private String lastIndexedCommit(String repositoryId, Git git) throws Exception {
        // The ref key is heads_ plus the repository's current branch, which for a fresh repository
        // is JGit's initial branch. textValue gives null when nothing is stored.
        return stored(repositoryId).path("lastIndexedCommits").path("heads_" + git.getRepository().getBranch()).textValue();
    }

    private JsonNode document(String repositoryId, Git git, String path) throws Exception {
        // This is the git directory name less .git: alpha.git gives alpha, so the id for
        // src/Main.java is exsy1001|alpha|heads_<branch>|src/Main.java.
        String name = git.getRepository().getDirectory().getName().replace(".git", "");
        return stored(repositoryId).path("documents")
                .path(SYSTEM_ID + "|" + name + "|heads_" + git.getRepository().getBranch() + "|" + path);
    }

    @Test
    public void initialIndexingSendsEveryFileOfTheDefaultBranch() throws Exception {
        Git git = repository("alpha");
        byte[] binary = new byte[4096];
        // A fixed seed keeps the 4096 bytes the same on every run. The file is written directly
        // because commit only takes text.
        new Random(1).nextBytes(binary);
        Files.write(new File(git.getRepository().getWorkTree(), "image.bin").toPath(), binary);
        String head = commit(git, Map.of("src/Main.java", "class Main {}\n", "empty.txt", ""));
        // An absolute server-side directory works too, since only its last element names the
        // repository.
        serve(SECRET, "/gerrit/git/alpha.git");
        runIndexer();

        assertTrue(messages.contains("Starting indexer for system exsy1001. Number of searchable repositories = 1"));
        JsonNode main = document("reps0", git, "src/Main.java").path("_source");
        assertEquals("class Main {}\n", main.path("content").textValue());
        assertEquals("java", main.path("extension").textValue());
        assertEquals("proj1", main.path("projectId").textValue());
        JsonNode image = document("reps0", git, "image.bin").path("_source");
        // isNull is true only for a content field that is present and holds JSON null; an absent
        // field would be a missing node and fail. The binary file and the empty file both get null
        // content while their size is still sent.
        assertTrue(image.path("content").isNull());
        assertEquals(4096, image.path("size").asLong());
        assertTrue(document("reps0", git, "empty.txt").path("_source").path("content").isNull());
        assertEquals(head, lastIndexedCommit("reps0", git));
    }

    @Test
    public void aLargeRepositoryGoesInSeveralRequestsAndOnlyTheLastCarriesTheCommit() throws Exception {
        Git git = repository("alpha");
        // Three files of 400 KiB each make 1.2 MiB of content, which the indexer splits into two
        // requests, as asserted below.
        String head = commit(git, Map.of("one.txt", "1".repeat(400 * 1024), "two.txt", "2".repeat(400 * 1024),
                "three.txt", "3".repeat(400 * 1024)));
        serve(SECRET, "alpha");
        runIndexer();

        // an earlier request carrying the commit would make the stand-in refuse the next one with a 409
        assertEquals(2, messages.stream().filter("Submitting index request..."::equals).count());
        // All three documents arrive even though they are split across requests.
        assertEquals(3, stored("reps0").path("documents").size());
        assertEquals(head, lastIndexedCommit("reps0", git));
        // The statistics line ends with a newline, and the pattern allows one digit per count,
        // which is enough for three files.
        assertTrue(messages.stream().anyMatch(m -> m.matches("applied: \\d, failed: 0, pending: \\d \\(total applied: \\d, total failed: 0\\)\n")));
    }

    @Test
    public void anUpdateSendsOnlyTheChangedFilesAndDeletesTheRemovedOne() throws Exception {
        Git git = repository("alpha");
        commit(git, Map.of("kept.txt", "kept\n", "changed.txt", "old text\n", "removed.txt", "to be removed\n"));
        serve(SECRET, "alpha");
        // The first run indexes every file at version 1. The server is not restarted, so its state
        // carries over to the second run.
        runIndexer();
        // This commit changes one file, adds one and removes removed.txt, so the second run should
        // send just those three.
        String head = commit(git, Map.of("changed.txt", "new text\n", "added.txt", "a new file\n"), "removed.txt");
        runIndexer();

        // The server raises _version each time a document is indexed again. Version 1 here shows
        // kept.txt was not resent, and version 2 shows changed.txt was.
        assertEquals(1, document("reps0", git, "kept.txt").path("_version").asInt());
        assertEquals(2, document("reps0", git, "changed.txt").path("_version").asInt());
        assertEquals("new text\n", document("reps0", git, "changed.txt").path("_source").path("content").textValue());
        assertEquals(1, document("reps0", git, "added.txt").path("_version").asInt());
        // A delete action removes the entry, which leaves a missing node rather than a stored one.
        assertTrue(document("reps0", git, "removed.txt").isMissingNode());
        assertEquals(head, lastIndexedCommit("reps0", git));
    }

    @Test
    public void anIndexThatIsUpToDateIsSentNothing() throws Exception {
        Git git = repository("alpha");
        commit(git, Map.of("kept.txt", "kept\n"));
        serve(SECRET, "alpha");
        runIndexer();
        // Clears the first run's messages so the assertions see only the second run.
        messages.clear();
        runIndexer();

        assertTrue(messages.contains("Index is already up-to-date"));
        assertFalse(messages.contains("Submitting index request..."));
        assertEquals(1, document("reps0", git, "kept.txt").path("_version").asInt());
    }

    @Test
    public void aListedRepositoryThatIsNotOnDiskIsSkipped() throws Exception {
        Git git = repository("alpha");
        String head = commit(git, Map.of("kept.txt", "kept\n"));
        // missing is listed first as reps0 and has no git directory. alpha follows as reps1, so
        // the run must go on past the failure to index alpha.
        serve(SECRET, "missing", "alpha");
        runIndexer();

        // The path in the message is the git folder joined with missing.git, which is where the
        // indexer looked.
        assertTrue(messages.contains("Path " + new File(gitRoot, "missing.git") + " does not appear to be a git repository!"));
        assertEquals(head, lastIndexedCommit("reps1", git));
    }

    @Test
    public void aRefusedListingEndsTheRun() throws Exception {
        commit(repository("alpha"), Map.of("kept.txt", "kept\n"));
        // The site gets a different secret than the server checks, so the listing's key is refused
        // with 403.
        serve("another secret", "alpha");

        // The ForbiddenException comes out of Indexer.main instead of being only logged.
        assertThrows(ForbiddenException.class, this::runIndexer);
        assertTrue(messages.contains("Unable to retrieve list of repositories"));
        // The server writes the state file only after index requests, so its absence shows that no
        // index request was made.
        assertFalse(state.exists());
    }

    @Test
    public void aConflictEndsThatRepositorysRunAndTheNextOneIsIndexed() throws Exception {
        Git alpha = repository("alpha");
        // alpha gets two commits, so its head is later than the commit preseeded for it below.
        String first = commit(alpha, Map.of("kept.txt", "kept\n"));
        commit(alpha, Map.of("added.txt", "a new file\n"));
        Git beta = repository("beta");
        String betaHead = commit(beta, Map.of("kept.txt", "kept\n"));
        // the stand-in holds a commit for another ref, so the update's base commit conflicts
        write(state, "{\"reps0\": {\"lastIndexedCommits\": {\"heads_other\": \"" + first + "\"}, \"documents\": {}}}");
        // serve runs after the state file is written, because the server reads that file only when
        // constructed.
        serve(SECRET, "alpha", "beta");
        runIndexer();

        assertTrue(messages.contains("Indexing of alpha failed as settings were altered during the process."));
        // A 409 reply applies no action, so no document of alpha is stored.
        assertEquals(0, stored("reps0").path("documents").size());
        // beta, listed second as reps1, is still indexed after alpha's conflict.
        assertEquals(betaHead, lastIndexedCommit("reps1", beta));
    }

    /**
     * The record's accessors have the names of Commit's getters, so the record implements the
     * interface without method bodies.
     */
    private record TestCommit(String getCommitId, String getAuthor, String getMessage) implements Commit {
    }

    // a change set that the stand-in refuses with a 409, as no commit is indexed yet
    private ListenableFuture<Void> applyConflicting(Index index) {
        return applyConflicting(index, new SimpleChangeSet());
    }

    /**
     * Base c0 never equals the server's stored commit for the ref, which stays null because
     * nothing gets indexed for it. Every such change set is therefore refused.
     */
    private ListenableFuture<Void> applyConflicting(Index index, SimpleChangeSet changeSet) {
        changeSet.addAddedCommit(new TestCommit("c1", "author", "message"));
        return index.apply(changeSet, "c0", "c1");
    }

    /**
     * The timeout turns a hang in any of the waits below into a failed test after 60 seconds.
     */
    @Test(timeout = 60000)
    public void changeSetsThatCannotBeSentFailInsteadOfWaitingForever() throws Exception {
        commit(repository("alpha"), Map.of("kept.txt", "kept\n"));
        serve(SECRET, "alpha");
        // TeamForgeApiIndex is built here without a site to read, so the shared secret and system
        // id are given as system properties instead.
        System.setProperty("tf.integration.sharedSecret", SECRET);
        System.setProperty("tf.integration.systemId", SYSTEM_ID);
        // An adapter over alpha's git directory, with null for its second argument.
        Adapter adapter = new GitAdapter(new File(gitRoot, "alpha.git").getPath(), null);
        // The base URI points at the server's /ctfrest/codesearchindex/v1 path on its chosen port.
        // The index is closed when the block ends.
        try (Index index = new TeamForgeApiIndex("alpha", adapter,
                new URI("http://localhost:" + stub.getPort() + "/ctfrest/codesearchindex/v1"))) {
            // This apply runs before the project and repository ids are set. The refusal must come
            // back as a failed future, whose get throws ExecutionException, not as an exception
            // from apply.
            assertThrows(ExecutionException.class, applyConflicting(index)::get);

            index.setProjectId("proj1");
            index.setRepositoryId("reps0");
            // Counted down only after the queued change set and its continuation exist, so the
            // worker cannot get past the first change set earlier.
            CountDownLatch release = new CountDownLatch(1);
            // the worker waits in the first change set until the second is queued
            ListenableFuture<Void> running = applyConflicting(index, new SimpleChangeSet() {
                @Override
                public Collection<ChangeSetFile> getAddedFiles() {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and lets the change set go on to its files.
                        Thread.currentThread().interrupt();
                    }
                    return super.getAddedFiles();
                }
            });
            // Queued behind the first change set, which the worker is still blocked in.
            ListenableFuture<Void> queued = applyConflicting(index);
            // made on another thread while the worker fails the queued change set, so after the 409
            // has emptied the queue and before the executor terminates
            ListenableFuture<Boolean> lateIsRejected = queued.continueWith(future -> CompletableFuture
                    .supplyAsync(() -> applyConflicting(index))
                    .handle((applied, e) -> e != null && e.getCause() instanceof RejectedExecutionException).join());
            // Lets the worker go on. The first change set is refused, and then the queued one
            // fails too.
            release.countDown();
            assertThrows(ExecutionException.class, running::get);
            assertThrows(ExecutionException.class, queued::get);
            // supplyAsync wraps anything apply throws in a CompletionException, which is why the
            // cause is checked. The value is true only when the late apply threw
            // RejectedExecutionException; it is false if the apply was accepted or failed another
            // way.
            assertTrue(lateIsRejected.get());
        }
    }

    /**
     * Runs Indexer in a child JVM with this JVM's java and classpath, so its exit status can be
     * read and whatever it does on exit cannot end the test run.
     */
    @Test
    public void moreThanOneArgumentPrintsTheUsage() throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Indexer.class.getName(), "a", "b").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe. stderr is
        // merged into the same stream, so a log line written there is caught too.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("WARNING: Usage: Main <gerrit home dir>"));
    }
}
