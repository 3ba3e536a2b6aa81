/*
 * Commits files with JGit into a temporary repository and checks GitClient against it. The tests
 * cover which file contents consumeRepositoryFiles reads and which it leaves null, how GitClient
 * names the default branch, which commits getNewCommits lists after a given one, and the status
 * getCommitFiles gives each file of a commit.
 */
package com.galroto.codesearch.integration.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void removeSizeLimit() {
        // The size limit is static, so each test's setting is put back to -1 here before other
        // tests run.
        GitClient.setMaxFileSize(-1);
    }

    /**
     * Takes raw bytes, so files can hold any encoding. Deletions go through git rm because add
     * with "." does not stage them.
     */
    private RevCommit commit(Git git, Map<String, byte[]> files, String... deleted) throws Exception {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(git.getRepository().getWorkTree(), file.getKey()).toPath(), file.getValue());
        }
        for (String path : deleted) {
            git.rm().addFilepattern(path).call();
        }
        git.add().addFilepattern(".").call();
        return git.commit().setMessage("change").call();
    }

    // surefire runs the tests with ISO-8859-1 as the default charset
    @Test
    public void readsTextContentAndLeavesBinaryAndLargeFilesWithout() throws Exception {
        // This text is encoded below as ISO-8859-1, giving 51 bytes that are not valid UTF-8. The
        // content must still come back as this exact string.
        String latin1 = "caf\u00e9 cr\u00e8me br\u00fbl\u00e9e, na\u00efve fa\u00e7ade, d\u00e9j\u00e0 vu \u00e0 l'h\u00f4tel\n";
        byte[] binary = new byte[4096];
        new Random(1).nextBytes(binary);
        try (Git git = Git.init().setDirectory(folder.getRoot()).call()) {
            RevCommit commit = commit(git, Map.of(
                    "a.txt", "plain text\n".getBytes(StandardCharsets.UTF_8),
                    "bom.txt", "\uFEFFwith a mark".getBytes(StandardCharsets.UTF_8),
                    "latin1.txt", latin1.getBytes(StandardCharsets.ISO_8859_1),
                    "image.bin", binary,
                    "large.txt", "0123456789".repeat(20).getBytes(StandardCharsets.UTF_8)));
            // The limit is 100 bytes. large.txt holds 200 bytes ("0123456789" is ten bytes,
            // repeated 20 times), so it goes over the limit, while the three text files stay under
            // it.
            GitClient.setMaxFileSize(100);
            Map<String, RepositoryPathResource> files = new HashMap<>();
            // The repository is opened from the folder's path, and try-with-resources closes it
            // before the asserts.
            try (Repository repository = GitClient.getRepository(folder.getRoot().getPath())) {
                // null is passed as the third argument. The consumer stores each resource by its
                // path.
                GitClient.consumeRepositoryFiles(repository, commit, null, file -> files.put(file.getPath(), file));
            }
            assertEquals("plain text\n", files.get("a.txt").getContent());
            assertEquals(commit.getName(), files.get("a.txt").getCommit());
            // The byte order mark is dropped from the content.
            assertEquals("with a mark", files.get("bom.txt").getContent());
            assertEquals(latin1, files.get("latin1.txt").getContent());
            assertNull(files.get("image.bin").getContent());
            assertEquals(4096, files.get("image.bin").getSize());
            // Over the limit, content is null, but the size is still the full 200.
            assertNull(files.get("large.txt").getContent());
            assertEquals(200, files.get("large.txt").getSize());
        }
    }

    @Test
    public void listsTheFilesChangedByEachNewCommitOfTheDefaultBranch() throws Exception {
        try (Git git = Git.init().setDirectory(folder.getRoot()).call()) {
            RevCommit first = commit(git, Map.of(
                    "kept.txt", "kept\n".getBytes(StandardCharsets.UTF_8),
                    "changed.txt", "old\n".getBytes(StandardCharsets.UTF_8),
                    "removed.txt", "to be removed\n".getBytes(StandardCharsets.UTF_8)));
            RevCommit second = commit(git, Map.of(
                    "changed.txt", "new\n".getBytes(StandardCharsets.UTF_8),
                    "added.txt", "a new file\n".getBytes(StandardCharsets.UTF_8)), "removed.txt");
            Repository repository = git.getRepository();
            // The name got from the default branch id must equal the branch JGit made at init.
            assertEquals(repository.getBranch(),
                    GitClient.getDefaultBranchName(repository, GitClient.getDefaultBranchId(repository)));
            // Only commits after the given one are listed; first itself is not.
            assertEquals(List.of(second), GitClient.getNewCommits(repository, first.getName()));
            try (Git empty = Git.init().setDirectory(folder.newFolder("empty")).call()) {
                // A repository without commits, with no starting commit given, yields an empty
                // list.
                assertEquals(List.of(), GitClient.getNewCommits(empty.getRepository(), null));
            }

            Map<String, String> statuses = new HashMap<>();
            for (FileResource file : GitClient.getCommitFiles(repository, second)) {
                statuses.put(file.getFilename(), file.getStatus());
            }
            // changed.txt, added.txt and removed.txt get modified, added and deleted. kept.txt,
            // which second does not touch, is absent.
            assertEquals(Map.of("changed.txt", FileResource.STATUS_MODIFIED, "added.txt", FileResource.STATUS_ADDED,
                    "removed.txt", FileResource.STATUS_DELETED), statuses);
        }
    }
}
