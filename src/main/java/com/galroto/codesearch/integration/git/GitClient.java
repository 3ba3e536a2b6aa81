/*
 * Reads Git repositories through JGit for indexing and browsing. It opens a repository, picks a
 * default commit (HEAD, or else the local branch whose tip has the latest committer time), lists
 * commits added since a known commit, and lists the files a commit changed against its first
 * parent. It also walks a commit's tree into RepositoryPathResource entries, and for files reads
 * the blob sha, size, detected encoding and decoded content. The default-branch lookups take the
 * id that getDefaultBranchId returns, and getNewCommits calls that itself. The maximum file size
 * is static mutable state shared by every caller in the process.
 */
package com.galroto.codesearch.integration.git;

import com.galroto.codesearch.util.ContentUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.NullOutputStream;

class GitClient {
    
    /**
     * Entry names inside the git directory that hasCommits lists to detect stored objects.
     */
    private static final String OBJECTS      = "objects";
    private static final String OBJECTS_PACK = "objects/pack";
    
    /**
     * A negative value means no limit: getMaxFileSize turns it into Long.MAX_VALUE, so blobs are
     * never skipped for size until setMaxFileSize stores a non-negative value.
     */
    private static long maxFileSize = -1L;
    
    /**
     * Callback for consumeRepositoryFiles, called once per walked entry; an exception it throws
     * ends the walk and propagates to the caller.
     */
    public interface RepositoryPathConsumer {
        
        void accept(RepositoryPathResource pathResource) throws Exception;
        
    }
    
    public static long getMaxFileSize() {
        return maxFileSize < 0 ? Long.MAX_VALUE : maxFileSize;
    }
    
    public static void setMaxFileSize(long size) {
        maxFileSize = size;
    }
    
    /**
     * Accepts either a working tree holding a .git directory or the git directory itself. A path
     * that is not a directory, or a repository without a HEAD ref, ends in the same exception. The
     * caller owns the returned repository and must close it.
     */
    public static Repository getRepository(String repositoryRootPath) throws Exception {
        Repository repository = null;
        File file = new File(repositoryRootPath);
        if (file.isDirectory()) {
            FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
            File dotGitDirectory = new File(file, Constants.DOT_GIT);
            if (dotGitDirectory.exists()) {
                repositoryBuilder.setGitDir(dotGitDirectory);
            } else {
                repositoryBuilder.setGitDir(file);
            }
            repository = repositoryBuilder.build();
            // Without a HEAD ref the built object is not treated as a repository, so it is closed
            // here to release its resources before the exception below.
            if (repository.exactRef(Constants.HEAD) == null) {
                repository.close();
                repository = null;
            }
        }
        if (repository == null) {
            throw new Exception("No repository found at " + repositoryRootPath);
        }
        return repository;
    }
    
    /**
     * Resolves HEAD first. When HEAD does not resolve, it compares the tips of the local branches
     * and keeps the commit with the latest committer time, skipping tips that are not commits.
     * Returns null when there are no branches. For example, with branch a at time 10 and branch b
     * at time 20, b's tip id is returned; with equal times the earlier branch in list order wins,
     * because the comparison is a strict after.
     */
    public static ObjectId getDefaultBranchId(Repository repository)
            throws RevisionSyntaxException, AmbiguousObjectException,
                   IncorrectObjectTypeException, IOException, GitAPIException {
        ObjectId objectId = repository.resolve(Constants.HEAD);
        if (objectId == null) {
            List<Ref> branches = getBranches(repository);
            if (branches.size() > 0) {
                // Starting at the epoch means a commit whose committer time is not after the epoch
                // is never picked.
                Date lastDate = new Date(0L);
                try (RevWalk revWalk = new RevWalk(repository)) {
                    for (Ref checkBranch : branches) {
                        RevObject revObject = revWalk.parseAny(checkBranch.getObjectId());
                        if (revObject instanceof RevCommit) {
                            Date d = ((RevCommit) revObject).getCommitterIdent().getWhen();
                            if (d.after(lastDate)) {
                                lastDate = d;
                                objectId = revObject.getId();
                            }
                        }
                    }
                }
            }
        }
        return objectId;
    }
    
    /**
     * Returns the first local branch whose tip equals the given id, in the order branchList
     * reports them. Returns null for a null id or when no branch points there, such as a detached
     * HEAD on a commit that no branch points to.
     */
    public static Ref getDefaultBranch(Repository repository, ObjectId defaultBranchId)
            throws RevisionSyntaxException, AmbiguousObjectException,
                   IncorrectObjectTypeException, IOException, GitAPIException {
        if (defaultBranchId != null) {
            List<Ref> branches = getBranches(repository);
            if (branches.size() > 0) {
                for (Ref branch : branches) {
                    if (defaultBranchId.equals(branch.getObjectId())) {
                        return branch;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Strips the refs/heads/ prefix, so refs/heads/main becomes main; returns null when no branch
     * matches the id.
     */
    public static String getDefaultBranchName(Repository repository, ObjectId defaultBranchId)
            throws RevisionSyntaxException, AmbiguousObjectException,
                   IncorrectObjectTypeException, IOException, GitAPIException {
        Ref defaultBranch = getDefaultBranch(repository, defaultBranchId);
        String name = null;
        if (defaultBranch != null) {
            name = defaultBranch.getName();
            if (name.startsWith(Constants.R_HEADS)) {
                name = name.substring(Constants.R_HEADS.length());
            }
        }
        return name;
    }
    
    /**
     * Returns null for a null id; parseCommit throws when the id does not name a commit.
     */
    public static RevCommit getDefaultBranchCommit(Repository repository, ObjectId defaultBranchId)
            throws RevisionSyntaxException, AmbiguousObjectException,
                   IncorrectObjectTypeException, IOException, GitAPIException {
        RevCommit revCommit = null;
        if (defaultBranchId != null) {
            try (RevWalk revWalk = new RevWalk(repository)) {
                revCommit = revWalk.parseCommit(defaultBranchId);
            }
        }
        return revCommit;
    }
    
    /**
     * Walks back from the default commit and collects commits until one whose hex name equals
     * previousHeadCommitId, which is excluded. For history C3 to C2 to C1 with previous C1, the
     * result is [C3, C2]. If the previous id is null or never reached, the whole reachable history
     * is returned.
     */
    public static List<RevCommit> getNewCommits(Repository repository, String previousHeadCommitId)
            throws RevisionSyntaxException, AmbiguousObjectException,
                   IncorrectObjectTypeException, IOException, GitAPIException {
        List<RevCommit> newCommits = new ArrayList<>();
        ObjectId defaultBranchId = getDefaultBranchId(repository);
        RevCommit branchCommit = getDefaultBranchCommit(repository, defaultBranchId);
        try (RevWalk walk = new RevWalk(repository)) {
            // getDefaultBranchCommit gives null when no default branch id could be found, and then
            // there are no new commits.
            if (branchCommit != null) {
                walk.markStart(branchCommit);
            }
            for (RevCommit commit : walk) {
                if (commit.getName().equals(previousHeadCommitId)) {
                    break;
                }
                newCommits.add(commit);
            }
        }
        return newCommits;
    }
    
    /**
     * Diffs only against the first parent, so a root commit yields an empty list and the other
     * parents of a merge are ignored. With rename detection on, a renamed file shows up once under
     * its new path. A deleted file reports its old path and old blob id, since the new side of a
     * delete has no content.
     */
    public static List<FileResource> getCommitFiles(Repository repository, RevCommit commit)
            throws MissingObjectException, IncorrectObjectTypeException, IOException {
        List<FileResource> commitFiles = new ArrayList<>();
        if (commit.getParentCount() > 0) {
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit parent = walk.parseCommit(commit.getParent(0).getId());
                // Only the list of entries is needed, so the patch text is discarded.
                try (DiffFormatter diffFormatter = new DiffFormatter(NullOutputStream.INSTANCE)) {
                    diffFormatter.setRepository(repository);
                    diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
                    diffFormatter.setDetectRenames(true);
                    List<DiffEntry> diffs = diffFormatter.scan(parent.getTree(), commit.getTree());
                    for (DiffEntry diff : diffs) {
                        FileResource file = new FileResource();
                        if (diff.getChangeType().equals(DiffEntry.ChangeType.DELETE)) {
                            file.setFilename(diff.getOldPath());
                            file.setSha(diff.getOldId().name());
                        } else {
                            file.setFilename(diff.getNewPath());
                            file.setSha(diff.getNewId().name());
                        }
                        file.setStatusByChangeType(diff.getChangeType());
                        commitFiles.add(file);
                    }
                }
            }
        }
        return commitFiles;
    }
    
    /**
     * Because the walk is recursive, only leaf entries reach the consumer, and never a "dir"
     * entry. Each one goes through getPath, which reads the blob, so cost grows with file size up
     * to the maximum. An optional path filter limits the walk to that path and what lies under it.
     * Nothing is delivered when hasCommits finds no stored objects.
     */
    public static void consumeRepositoryFiles(Repository repository,
                                              RevCommit revCommit, String startingPath,
                                              RepositoryPathConsumer consumer) throws Exception {
        if (hasCommits(repository)) {
            try (TreeWalk tw = new TreeWalk(repository)) {
                tw.addTree(revCommit.getTree());
                tw.setRecursive(true);
                if (!isNullOrEmpty(startingPath)) {
                    tw.setFilter(PathFilter.create(startingPath));
                }
                while (tw.next()) {
                    RepositoryPathResource pathResource = getPath(repository, tw, revCommit);
                    consumer.accept(pathResource);
                }
            }
        }
    }
    
    /**
     * Returns a single entry when the path names a file. Otherwise it returns the entries listed
     * under the path taken as a folder, or the top-level entries of the commit's tree when the
     * path is null or empty. A path matching nothing gives an empty list. For example, "src/main"
     * lists entries such as "src/main/java" as "dir".
     */
    public static List<RepositoryPathResource> getFolderOrFileContents(Repository repository, String path,
                                                                       RevCommit commit) throws Exception {
        List<RepositoryPathResource> pathList = new ArrayList<>();
        if (hasCommits(repository)) {
            boolean isPathDefined = !isNullOrEmpty(path);
            TreeFilter filter = null;
            if (isPathDefined) {
                filter = PathFilter.create(path);
                // let's try to find the given path as a file first
                try (TreeWalk tw = new TreeWalk(repository)) {
                    tw.addTree(commit.getTree());
                    tw.setRecursive(true);
                    tw.setFilter(filter);
                    while (tw.next()) {
                        if (tw.getPathString().equals(path) && !tw.isSubtree()) {
                            pathList.add(getPath(repository, tw, commit));
                            return pathList;
                        }
                    }
                }
            }
            // if still haven't found anything, let's assume it's a folder and process all its entries...
            try (TreeWalk tw = new TreeWalk(repository)) {
                tw.addTree(commit.getTree());
                // The walk is non-recursive and enters each subtree on the way to the requested
                // path. Once an entry's path equals the argument, every later entry is collected
                // without entering further subtrees.
                tw.setRecursive(false);
                if (filter != null) {
                    tw.setFilter(filter);
                }
                // With no path the collection starts at once, so the root tree's top-level entries
                // are returned.
                boolean foundFolder = !isPathDefined;
                while (tw.next()) {
                    if (foundFolder) {
                        pathList.add(getPath(repository, tw, commit));
                    } else if (tw.isSubtree()) {
                        tw.enterSubtree();
                    }
                    if (tw.getPathString().equals(path)) {
                        foundFolder = true;
                    }
                }
            }
        }
        return pathList;
    }
    
    /**
     * branchList without options gives local branches only. Closing this Git wrapper does not
     * close the repository passed in, which stays owned by the caller.
     */
    private static List<Ref> getBranches(Repository repository)
            throws GitAPIException, MissingObjectException, IOException {
        List<Ref> branchList = new ArrayList<>();
        try (
                Git git = new Git(repository)
        ) {
            branchList.addAll(git.branchList().call());
        }
        return branchList;
    }
    
    /**
     * Builds one entry from the walk's current position, reading tree index 0, the only tree the
     * callers add. The type is "file" for every non-subtree entry. getObjectLoader changes it to
     * "submodule" for gitlinks, and then no content is read.
     */
    public static RepositoryPathResource getPath(Repository repository, TreeWalk tw, RevCommit commit) throws Exception {
        RepositoryPathResource path = new RepositoryPathResource();
        // subtrees are reported as "dir", everything else as "file"
        boolean isFile = !tw.isSubtree();
        path.setType(isFile ? "file" : "dir");
        path.setPath(tw.getPathString());
        path.setCommit(commit.getName());
        // let's grab the latest blob sha
        if (isFile) {
            ObjectId objectId = tw.getObjectId(0);
            if (objectId != null) {
                path.setSha(objectId.getName());
            }
            // if path is not a submodule, let's grab its contents
            fillPath(repository, tw, path);
        }
        return path;
    }
    
    private static void fillPath(Repository repository, TreeWalk tw, RepositoryPathResource path) throws Exception {
        ObjectLoader loader = getObjectLoader(repository, tw, path);
        if (loader != null) {
            fillPath(repository, tw, path, loader);
        }
    }
    
    /**
     * The size is always recorded; content is read only up to the maximum size. Reading uses a
     * buffer of min(size, 16384): a 40000-byte blob reads in 16384-byte chunks and a 100-byte blob
     * in one 100-byte chunk. A zero-size blob gets a zero-length buffer, so the first read returns
     * 0 and no encoding or content is set.
     */
    private static void fillPath(Repository repository, TreeWalk tw,
                                 RepositoryPathResource path, ObjectLoader loader) throws Exception {
        // blobs larger than the defined threshold only get their size recorded
        long size = loader.getSize();
        path.setSize(size);
        // checking if the size is under our limit
        if (size > getMaxFileSize()) {
            return;
        }
        // read in chunks of at most 16 KiB
        final int bufferSize = size > 16384 ? 16384 : (int) size;
        String  charsetName;
        // so let's open the object loader and hand its stream to encoding inspector
        byte[]       content = null;
        ObjectStream stream  = null;
        try {
            stream = loader.openStream();
            charsetName = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // we'll read it by chunks...
            int    count;
            byte[] buffer = new byte[bufferSize];
            while (((count = stream.read(buffer)) > 0)) {
                // checking for the encoding on first chunk...
                if (charsetName == null) {
                    // The first chunk alone decides the encoding for the whole blob; a null result
                    // stops reading and leaves both encoding and content unset.
                    charsetName = ContentUtil.getEncoding(buffer);
                    // let's 'kill' the inspection when no text encoding is found
                    // (could be a binary file or a bad matcher algorithm...)
                    if (charsetName == null) {
                        break;
                    }
                    path.setEncoding(charsetName);
                }
                out.write(buffer, 0, count);
            }
            // finally let's check whether we got the content (if the encoding wasn't found, this will be skipped)
            if (charsetName != null) {
                content = out.toByteArray();
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        if (content != null) {
            // Only the exact name "UTF-8" takes the direct decoding path; any other detected name
            // goes through java.nio Charset.
            if ("UTF-8".equals(path.getEncoding())) {
                // when encoding matches all we just need to decode the content
                path.setContent(ContentUtil.decodeString(content));
            } else {
                // if we're facing a different encoding, we'll need to transform the content onto UTF-8...
                String utf8Encoded = null;
                try {
                    // let's try to generate it from the encoding found...
                    String nonUtf8Encoded = new String(content, Charset.forName(path.getEncoding()));
                    // then converting again to UTF-8...
                    utf8Encoded = new String(nonUtf8Encoded.getBytes(Charset.forName("UTF-8")), Charset.forName("UTF-8"));
                } catch (Exception ignored) {
                }
                if (utf8Encoded == null) {
                    path.setContentError("File is not UTF-8 compatible");
                } else {
                    path.setContent(utf8Encoded);
                }
            }
        }
    }
    
    /**
     * A gitlink entry points to a commit in another repository and has no blob here, so it is
     * marked as a submodule and null is returned, which makes fillPath skip the content. Other
     * entries are opened as blobs, which throws when the object is not a blob.
     */
    private static ObjectLoader getObjectLoader(Repository repository, TreeWalk tw,
                                                RepositoryPathResource path)
            throws RevisionSyntaxException, AmbiguousObjectException,
                   IncorrectObjectTypeException, IOException, GitAPIException {
        ObjectLoader loader = null;
        try (
                RevWalk revWalk = new RevWalk(repository)
        ) {
            final ObjectId entryId   = tw.getObjectId(0);
            final FileMode entryMode = tw.getFileMode(0);
            if (entryMode != FileMode.GITLINK) {
                RevObject revObject = revWalk.lookupAny(entryId, entryMode.getObjectType());
                revWalk.parseBody(revObject);
                loader = repository.open(revObject.getId(), Constants.OBJ_BLOB);
            } else {
                path.setType("submodule");
            }
        }
        return loader;
    }
    
    /**
     * Judges from the directory layout, not from refs: false for a null repository or a missing
     * git directory. Otherwise true when the objects directory holds more than two entries, or
     * when the pack directory holds any entry.
     */
    private static boolean hasCommits(Repository repository) {
        if (repository != null && repository.getDirectory().exists()) {
            File dir = repository.getDirectory();
            // anything besides the two standard entries of the objects folder, or any pack file
            return (new File(dir, OBJECTS)).list().length > 2 ||
                   (new File(dir, OBJECTS_PACK)).list().length > 0;
        }
        return false;
    }
    
    private static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }
    
}
