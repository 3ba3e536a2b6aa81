/*
 * Reads a Git repository through GitClient and feeds its files to an Index in batches. The
 * constructor pins the default branch's head commit and name. index then walks every file at that
 * commit when the index has no recorded commit, collects the files touched by later commits when
 * it has one, and does nothing when they match. Files accumulate in changeSet until about 1 MiB of
 * path and content, then checkChangeSet submits it through Index.apply and starts a new one, first
 * waiting on the previous future so a failed batch stops the run. The last batch carries the head
 * commit ID.
 */
package com.galroto.codesearch.integration.git;

import com.galroto.codesearch.integration.Adapter;
import com.galroto.codesearch.integration.ChangeSetFile;
import com.galroto.codesearch.integration.Index;
import com.galroto.codesearch.integration.IndexingException;
import com.galroto.codesearch.integration.IndexingTerminatedException;
import com.galroto.codesearch.integration.SimpleChangeSet;
import com.galroto.codesearch.util.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Indexes a Git repository at the latest commit of its default branch.
 */
public class GitAdapter implements Adapter {

    private static Logger          log      =
            Logger.getLogger("com.galroto.codesearch");

    /**
     * Opened afresh in the constructor and again in each index call, and closed by
     * try-with-resources both times.
     */
    private final String           repositoryRootPath;

    /**
     * Starting path for indexing; in updates a file is kept only when its name starts with this
     * prefix, and null keeps every file.
     */
    private final String           path;

    /**
     * Head of the default branch, captured once; commits made after construction are not seen by
     * this instance.
     */
    private final RevCommit        revCommit;

    private final String           branchName;

    // max number of bytes to batch for each index update
    private static final long      MAX_INDEX_SIZE = 1024L * 1024L;

    // the 'current' change set being built for the next index update
    SimpleChangeSet                changeSet    = null;

    // number of bytes in 'current' changeSet
    long                           contentSize      = 0;

    // the future for the most recently submitted index update
    ListenableFuture<Void>                   lastFuture      = null;

    /**
     * Any failure while opening the repository or resolving the branch is wrapped in
     * IndexingException.
     */
    public GitAdapter(String repositoryRootPath, String path)
            throws IndexingException {
        super();

        this.repositoryRootPath = repositoryRootPath;
        this.path = path;

        /*
         * Get the last commit and the branch name of the given repository.
         */

        try (Repository repository = GitClient.getRepository(repositoryRootPath)) {
            ObjectId branchId = GitClient.getDefaultBranchId(repository);
            revCommit = GitClient.getDefaultBranchCommit(repository, branchId);
            branchName = GitClient.getDefaultBranchName(repository, branchId);
            log.fine(repositoryRootPath + " branch sha: " + revCommit.getName()
                    + " branch name: " + branchName);
        } catch (Exception e) {
            throw new IndexingException(e);
        }
    }

    /**
     * Per-file exceptions are logged and skipped so one unreadable file does not stop the walk,
     * while IndexingTerminatedException is rethrown so a failed batch aborts it.
     */
    private void indexAll(final Index index, Repository repository,
            RevCommit revCommit, String startingPath, final String baseCommitId)
            throws Exception {
        GitClient.RepositoryPathConsumer rpc =
                new GitClient.RepositoryPathConsumer() {
                    @Override
                    public void accept(RepositoryPathResource repositoryPath)
                            throws IndexingTerminatedException {
                        try {
                            indexFile(repositoryPath, index, baseCommitId);
                        } catch (IndexingTerminatedException e) {
                            // forward termination exception
                            throw e;
                        } catch (Exception e) {
                            String msg = "Exception while consuming " +
                                repositoryPath.getPath() +
                                    " error: " +
                                    repositoryPath.getContentError();
                            log.log(Level.WARNING, msg, e);
                        }
                    }
                };
        GitClient.consumeRepositoryFiles(repository, revCommit, startingPath, rpc);
    }

    /**
     * Every file of a full walk is added as an added file, even when its content is null.
     * checkChangeSet runs first so the file lands in the new set when the full one was just
     * submitted.
     */
    private void indexFile(RepositoryPathResource pathResource,
            Index index, String baseCommitId) throws Exception {
        logPathResource(pathResource);
        String extension = FilenameUtils.getExtension(pathResource.getPath());
            FlatFile ff = new FlatFile(pathResource.getPath(), extension,
                    pathResource.getSize(), pathResource.getSha(),
                    pathResource.getCommit(),
                    pathResource.getContent());
            checkChangeSet(ff, index, baseCommitId);
            changeSet.addAddedFile(ff);
    }

    /**
     * Only logs; the file is still added. A null content is classed as a submodule, a file above
     * MAX_INDEX_SIZE, an empty file, or otherwise binary, in that order.
     */
    private void logPathResource(RepositoryPathResource pathResource) {
        String content = pathResource.getContent();
        String path = pathResource.getPath();
        if (content == null) {
            if ("submodule".equals(pathResource.getType())) {
                // submodule are used to insert one git repo within another,
                // just log this to avoid noise
                log.fine("Submodule: " + path);
            } else if (pathResource.getSize() > MAX_INDEX_SIZE) {
                log.fine("Large file: " + path + " size=" + pathResource.getSize());
            } else if (pathResource.getSize() == 0) {
                log.fine("Empty file: " + path);
            } else {
                log.fine("Binary file: " + path);
            }
        } else {
            log.finer(path);
        }
        if (pathResource.getContentError() != null) {
            log.log(Level.WARNING, "ERROR: " + path + pathResource.getContentError());
        }
    }

    // check if change set should be submitted
    private void checkChangeSet(FlatFile ff, Index index, String baseCommitId) throws Exception {
        // update size if needed
        long size = ff.getFilePath().length();
        if (ff.getFileContent() != null)
            size += ff.getFileContent().length();
        if (changeSet == null) {
            changeSet = new SimpleChangeSet();
        } else if (contentSize + size >= MAX_INDEX_SIZE) {
            // submit the full change set
            checkFuture();
            // Intermediate batches pass a null commit ID, so only the final batch submitted by
            // index carries the head commit.
            lastFuture = index.apply(changeSet, baseCommitId, null);
            changeSet = new SimpleChangeSet();
            contentSize = 0;
        }

        contentSize += size;
    }

    private void indexNewCommits(Index index, Repository repository,
            RevCommit revCommit, String startingPath, String prevCommitSha)
            throws Exception {
        // Paths already handled, so each file is processed once, at the first commit in
        // getNewCommits order that touches it.
        List<String> files = new ArrayList<String>();

        List<RevCommit> newCommits =
                GitClient.getNewCommits(repository, prevCommitSha);

        for (RevCommit commit : newCommits) {
            List<FileResource> commitFiles =
                    GitClient.getCommitFiles(repository, commit);

            for (FileResource file : commitFiles) {
                if (files.contains(file.getFilename())) {
                    // file is already included
                } else if (startingPath != null
                        && !file.getFilename().startsWith(startingPath)) {
                    // file is not part of subdir that we are indexing
                } else {
                    files.add(file.getFilename());
                    // Content is read at this commit, not at the branch head.
                    includeFile(repository, commit, file, index, prevCommitSha);
                }
            }
        }
    }

    private FlatFile includeFile(Repository repository, RevCommit commit,
            FileResource file, Index index, String baseCommitId) throws Exception {
        FlatFile ff = null;
        // A deleted file carries only its path and is recorded as deleted, with a size of zero.
        if (file.getStatus().equals(FileResource.STATUS_DELETED)) {
            ff = new FlatFile(file.getFilename(), null, 0, null, null, null);
            checkChangeSet(ff, index, baseCommitId);
            changeSet.addDeletedFile(ff);
        } else { // add,
            // modify,
            // rename,
            // copy
            List<RepositoryPathResource> paths =
                    GitClient.getFolderOrFileContents(repository, file.getFilename(), commit);
            // When GitClient returns no entry for the path, nothing is added and null is returned;
            // otherwise only the first entry is used.
            if (!paths.isEmpty()) {
                String extension =
                        FilenameUtils.getExtension(file.getFilename());
                RepositoryPathResource pathResource = paths.get(0);
                logPathResource(pathResource);
                ff = new FlatFile(file.getFilename(), extension,
                        pathResource.getSize(), file.getSha(),
                        commit.getName(), pathResource.getContent());
                checkChangeSet(ff, index, baseCommitId);
                changeSet.addAddedFile(ff);
            }
        }
        return ff;
    }

    @Override
    public ListenableFuture<Void> index(Index index) throws IndexingException {
        try {
            // GitClient is given the same limit as the batch size.
            GitClient.setMaxFileSize(MAX_INDEX_SIZE);
            try (Repository repository = GitClient.getRepository(this.repositoryRootPath)) {
                // The commit recorded in the index selects full indexing, no work, or an
                // incremental update.
                String prevCommitSha = index.getLastCommitId();
                boolean indexing = true;
                if (prevCommitSha == null) {
                    log.info(repositoryRootPath + " initial indexing started");
                    indexAll(index, repository, revCommit, path, prevCommitSha);
                } else if (prevCommitSha.equals(revCommit.getName())) {
                    log.fine("Index is already up-to-date");

                    indexing = false;
                } else { // indexed commit sha is different than it would be
                    // applied
                    // now
                    log.info(repositoryRootPath + " index update started");
                    // reindex the files as changes were made after prevSha
                    indexNewCommits(index, repository, revCommit, path, prevCommitSha);
                }
                // Submits the remaining partial batch; its commit ID is the head SHA only if the
                // index reports no errors so far, else null.
                if (changeSet != null) {
                    checkFuture();
                    lastFuture = index.apply(changeSet, prevCommitSha,
                            index.hasErrors() ? null : revCommit.getName());
                }
                // Polls every 100 ms. If errors stop the loop early, checkFuture still blocks in
                // get until the last batch ends.
                while (lastFuture != null && !lastFuture.isDone()
                        && !index.hasErrors()) {
                    // wait for the last update to complete unless an error occurred
                    Thread.sleep(100);
                }
                checkFuture();
                if (indexing) {
                    log.info(repositoryRootPath + " finished");
                }
            }
        } catch (IndexingException e) {
            // forward exceptions
            throw e;
        } catch (Exception e) {
            // translate other exceptions to IndexException
            throw new IndexingException(e);
        }
        // Null when no batch was ever submitted.
        return lastFuture;
    }

    // tests if the last future was terminated prematurely and if so throws
    // IndexingTerminatedException
    private void checkFuture() throws IndexingTerminatedException {
        try {
            if (lastFuture != null)
                lastFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            log.warning(repositoryRootPath + " indexing terminated prematurely");
            throw new IndexingTerminatedException();
        }
    }

    @Override
    public String getBranchName() {
        return this.branchName;
    }

    /**
     * Immutable ChangeSetFile built in memory; getFileContent just returns the stored string and
     * may return null.
     */
    private static class FlatFile implements ChangeSetFile {
        private final String path;

        private final String extension;

        private final long   size;

        private final String sha;

        private final String commit;

        private final String content;

        public FlatFile(String path, String extension, long size, String sha,
                String commit, String content) {
            super();
            this.path = path;
            this.extension = extension;
            this.size = size;
            this.sha = sha;
            this.commit = commit;
            this.content = content;
        }

        @Override
        public String getFilePath() {
            return this.path;
        }

        @Override
        public String getFileContent() throws IOException {
            return this.content;
        }

        @Override
        public String getFileExtension() {
            return this.extension;
        }

        @Override
        public long getFileSize() {
            return this.size;
        }

        @Override
        public String getSha() {
            return this.sha;
        }

        @Override
        public String getCommit() {
            return this.commit;
        }
    }
}
