/*
 * Sends Git change sets to a REST indexing service through a JAX-RS client, one batch at a time. A
 * caller sets the project and repository IDs first, then calls apply for each batch. apply wraps
 * the batch in an ApplyChangeSetRunnable and hands it to a single-thread executor whose queue
 * holds one more task, so a further submit blocks the caller until room frees. Each runnable posts
 * its batch as JSON to index/{systemId}/{name}/heads_{branch} with a request key built from the
 * shared secret, then completes or fails the future that apply returned. Failures set the errors
 * flag, which the caller polls through hasErrors.
 */
package com.galroto.codesearch.integration;

import com.galroto.codesearch.integration.resources.BulkResource;
import com.galroto.codesearch.integration.resources.IndexRequestEntity;
import com.galroto.codesearch.integration.resources.RepositoriesResponseEntity;
import com.galroto.codesearch.integration.resources.RepositoryEntity;
import com.galroto.codesearch.integration.resources.RepositoryRequestEntity;
import com.galroto.codesearch.util.ListenableFuture;
import com.galroto.codesearch.util.NotifyableFuture;
import com.galroto.codesearch.util.ScmRequestKey;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

public class TeamForgeApiIndex implements Index {

    /**
     * System property for the shared secret; getSecret reads it first and falls back to the
     * environment variable below only when the property is unset.
     */
    private static final String SHARED_SECRET_KEY   = "tf.integration.sharedSecret";

    private static final String SHARED_SECRET_ENVAR = "TF_INTEGRATION_SHARED_SECRET";

    /**
     * System property for the external system ID, read the same way by getSystemId, with the
     * environment variable below as fallback.
     */
    private static final String SYSTEM_ID_KEY   = "tf.integration.systemId";

    private static final String SYSTEM_ID_ENVAR = "TF_INTEGRATION_SYSTEM_ID";

    /**
     * Message for the IllegalStateException that getSecret throws when neither the property nor
     * the environment variable is set.
     */
    private static final String MISSING_SHARED_SECRET = new StringBuilder().append("Shared secret is required via '")
            .append(SHARED_SECRET_KEY).append("' system property or ").append(SHARED_SECRET_ENVAR).append(" envar.")
            .toString();

    private static final String MISSING_SYSTEM_ID = new StringBuilder().append("External system ID is required via '")
            .append(SYSTEM_ID_KEY).append("' system property or ").append(SYSTEM_ID_ENVAR).append(" envar.").toString();

    private static Logger        log     = Logger.getLogger("com.galroto.codesearch");

    /**
     * Used both as the repository directory segment of the index URL and inside the bulk request
     * body.
     */
    private final String               name;

    /**
     * Only the adapter's branch name is read, once per apply call, to build the ref sent with each
     * batch.
     */
    private final Adapter adapter;

    /**
     * Base target built from apiUri; each request appends its own path segments to it.
     */
    private final WebTarget indexTarget;

    /**
     * Set to true by any failed runnable and never cleared in this class except through setErrors.
     */
    private boolean              errors  = false;

    private Index                  parentIndex;

    /**
     * Replaced with a fresh executor in apply once this one has terminated, for example after
     * close or after a 409 triggered shutdownNow.
     */
    private ExecutorService      executor;

    /**
     * Must be set before apply, otherwise the runnable constructor throws and the returned future
     * fails.
     */
    private String               projectId;

    private String               repositoryId;

    /**
     * Only stored and returned here; this class never derives it from the service.
     */
    private String               lastCommitId;

    /**
     * Builds the client and the executor once; no request is sent and no secret or system ID is
     * read until a request is made.
     */
    public TeamForgeApiIndex(String name, Adapter adapter, URI apiUri) {
        this.name = name;
        this.adapter = adapter;

        Client client = createClient();

        this.indexTarget = client.target(apiUri);

        this.executor = createExecutor();
    }

    /**
     * Boolean.getBoolean is true only when the proxySet property equals "true", ignoring case;
     * only then is the default proxy taken from http.proxyHost and http.proxyPort.
     */
    private static Client createClient() {
        ResteasyClientBuilder builder = new ResteasyClientBuilder();
        if (Boolean.getBoolean("proxySet")) {
            builder.defaultProxy(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort"));
        }
        return builder.build();
    }

    /**
     * A system property takes precedence over the environment variable. Missing configuration
     * raises an unchecked IllegalStateException, so getSearchableRepositories passes it straight
     * to its caller, while run catches it in its generic handler.
     */
    private static String getSecret() {
        String secret = System.getProperty(SHARED_SECRET_KEY, System.getenv(SHARED_SECRET_ENVAR));
        if (null == secret) {
            throw new IllegalStateException(MISSING_SHARED_SECRET);
        }
        return secret;
    }

    private static String getSystemId() {
        String systemId = System.getProperty(SYSTEM_ID_KEY, System.getenv(SYSTEM_ID_ENVAR));
        if (null == systemId) {
            throw new IllegalStateException(MISSING_SYSTEM_ID);
        }
        return systemId;
    }

    /**
     * Core and maximum size are both 1 and the fair queue holds one task, so the executor holds at
     * most two tasks at once: one running and one waiting.
     */
    private ExecutorService createExecutor() {
        // limit to a single thread
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1, true),
                        new RejectedExecutionHandler() {

                            @Override
                            public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
                                // this handler is called once we have one task
                                // executing on the
                                // single thread in the executor plus one task
                                // waiting in the
                                // executor's queue; we then block until the
                                // queue is emptied and
                                // we can again add the new task for execution
                                BlockingQueue<Runnable> queue = executor.getQueue();
                                try {
                                    queue.put(task);
                                    // A task put after shutdownNow emptied the queue would never run.
                                    if (executor.isShutdown() && queue.remove(task)) {
                                        throw new RejectedExecutionException("Shut down");
                                    }
                                } catch (InterruptedException e) {
                                    // The RejectedExecutionException is not caught by apply, so it
                                    // reaches apply's caller and the future built there is never
                                    // completed.
                                    throw new RejectedExecutionException("Interrupted");
                                }
                            }

                        });
        return executor;
    }

    @Override
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    @Override
    public String getLastCommitId() {
        return lastCommitId;
    }

    @Override
    public void setLastCommitId(String commitId) {
        lastCommitId = commitId;
    }

    @Override
    public ListenableFuture<Void> apply(ChangeSet changeSet, String baseCommitId, String commitId) {
        NotifyableFuture<Void> result = new NotifyableFuture<Void>();

        try {
            // A shut-down executor that has not yet terminated is not replaced; execute on it goes
            // to the rejection handler, which takes the task back out of the queue and throws.
            if (executor.isTerminated()) {
                executor = createExecutor();
            }

            // The constructor throws IndexingException when project or repository ID is unset.
            // That is logged here, and the returned future fails with it.
            ApplyChangeSetRunnable runnable = new ApplyChangeSetRunnable(this.name,
                                                                         this.adapter.getBranchName(),
                                                                         baseCommitId,
                                                                         changeSet,
                                                                         commitId,
                                                                         projectId,
                                                                         repositoryId,
                                                                         executor,
                                                                         result);
            log.finer("Submitting index request...");

            // When one task is running and one is queued, this call blocks inside the rejection
            // handler until the worker takes the queued task.
            executor.execute(runnable);

            log.finer("Index request submitted.");
        } catch (IndexingException e) {
            log.log(Level.WARNING, e.getMessage(), e);
            // The future is already failed when returned, so the caller's checkFuture sees the
            // error at its next get.
            result.fail(e);
        }

        return result;
    }

    @Override
    public boolean delete() throws IndexingException {
        // Reports false without sending any request.
        return false;
    }

    @Override
    public ArrayList<RepositoryEntity> getSearchableRepositories() throws IndexingException {
        // Both configuration lookups happen before the request, and a new request key is derived
        // from the secret on every call.
        String systemId = getSystemId();
        String requestKey = ScmRequestKey.createScmRequestKey(getSecret());

        RepositoryRequestEntity entity = new RepositoryRequestEntity();
        entity.setRequestKey(requestKey);
        // POSTs to {apiUri}/{systemId}/repositories and maps the JSON reply to
        // RepositoriesResponseEntity; a JAX-RS post with a response type throws on a non-success
        // status.
        return indexTarget.path(systemId)
                          .path("repositories")
                          .request(MediaType.APPLICATION_JSON)
                          .post(Entity.json(entity), RepositoriesResponseEntity.class);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean hasErrors() {
        // GitAdapter.index polls this to stop waiting early and to decide whether the final batch
        // carries the head commit ID.
        return errors;
    }

    @Override
    public void setErrors(boolean errors) {
        this.errors = errors;
    }

    public void setParentIndex(Index parentIndex) {
        // Only self-reference is rejected, with an unchecked RuntimeException; any other index,
        // including null, is stored.
        if (parentIndex == this) {
            throw new RuntimeException("parentIndex should not be same index");
        }

        this.parentIndex = parentIndex;
    }

    @Override
    public void close() throws Exception {
        // shutdown lets the running task and the one queued task finish but does not wait for
        // them; the next apply after termination builds a new executor.
        if (!executor.isTerminated()) {
            executor.shutdown();
        }
    }

    /**
     * Copies every ID at construction, so later setProjectId or setRepositoryId calls do not
     * change batches that are already queued.
     */
    private class ApplyChangeSetRunnable implements Runnable {

        private ChangeSet       changeSet;

        private NotifyableFuture<Void> result;

        private String          name;

        private String          branch;

        private String          projectId;

        private String          repositoryId;

        private String          baseCommitId;

        private String          commitId;
        
        /**
         * The executor this task was submitted to, so a 409 shuts down that one even if apply has
         * since replaced the outer field.
         */
        private ExecutorService executor;

        ApplyChangeSetRunnable(String name, String branch, String baseCommitId, ChangeSet changeSet, String commitId, String projectId, String repositoryId,
        		ExecutorService executor, NotifyableFuture<Void> result) throws IndexingException {
            this.changeSet = changeSet;
            this.result = result;
            this.name = name;
            this.branch = branch;

            // Checked before the other IDs are stored, so the IndexingException surfaces in
            // apply's catch before anything is submitted.
            if (projectId == null || repositoryId == null) {
                throw new IndexingException("/repositories was not called yet.");
            }

            this.projectId = projectId;
            this.repositoryId = repositoryId;
            this.baseCommitId = baseCommitId;
            this.commitId = commitId;
            this.executor = executor;
        }

        @Override
        public void run() {
            String repositoryDirectory = name;
            try {

                // only send a request if the change set contains any files or
                // commits
                if (changeSet.getAddedFiles().size() + changeSet.getModifiedFiles().size()
                        + changeSet.getDeletedFiles().size() + changeSet.getAddedCommits().size()
                        + changeSet.getDeletedCommits().size() > 0) {
                    // An empty batch skips this block and goes straight to complete, so no request
                    // is sent and the future still succeeds.
                    String systemId = getSystemId();
                    // For branch "main" this gives "heads_main", which is used both in the request
                    // body and as the last URL segment.
                    String ref = "heads_" + branch;
                    BulkResource.RequestEntity actions = new BulkResource.RequestEntity(systemId,
                                                                                        repositoryDirectory,
                                                                                        projectId,
                                                                                        repositoryId,
                                                                                        ref,
                                                                                        changeSet);

                    String jsonActions = null;
                    // Serialization errors are only logged here; execution then continues to build
                    // and post the request.
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        jsonActions = mapper.writeValueAsString(actions);
                    } catch (JsonGenerationException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    } catch (JsonMappingException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    } catch (IOException e) {
                        log.log(Level.WARNING, e.getMessage(), e);
                    }

                    // A new request key is made for each request.
                    String requestKey = ScmRequestKey.createScmRequestKey(getSecret());

                    IndexRequestEntity entity = new IndexRequestEntity();
                    entity.setRequestKey(requestKey);
                    entity.setActions(jsonActions);
                    entity.setBaseCommitId(baseCommitId);
                    entity.setCommitId(commitId);

                    // Target URL is {apiUri}/index/{systemId}/{name}/heads_{branch}; a 4xx reply
                    // throws ClientErrorException, handled below, and other failures fall to the
                    // generic catch.
                    BulkResource.ResponseEntity response =
                            indexTarget.path("index")
                                       .path(systemId)
                                       .path(repositoryDirectory)
                                       .path(ref)
                                       .request(MediaType.APPLICATION_JSON)
                                       .post(Entity.json(entity),
                                             BulkResource.ResponseEntity.class);

                    // The IndexingException thrown here is caught by the generic handler below,
                    // which logs it again and fails the future.
                    if (response.hasErrors()) {
                        log.log(Level.WARNING, "Errors invoking TF API!");
                        setErrors(true);
                        throw new IndexingException("One or more errors occured during bulk indexing");
                    }
                }
                // Reached only when no exception occurred, including the empty-batch case.
                result.complete(null);
            } catch (ClientErrorException e) {
                // HTTP 409 is detected by searching the message text. A 409 means settings changed
                // mid-run, so shutdownNow aborts the queued work for this index and its change sets
                // fail with this error; other client errors are only logged.
                if (e.getMessage().indexOf("409") < 0) {
                    log.log(Level.SEVERE, e.getMessage(), e);
                } else {
                    // shutdownNow interrupts this worker and returns the task still in the queue,
                    // at most one because the queue capacity is one. A caller blocked in the
                    // rejection handler then gets its task put, removed again and rejected. The
                    // cast holds because apply is the only place in this class that submits to the
                    // executor.
                    for (Runnable queued : executor.shutdownNow()) {
                        ((ApplyChangeSetRunnable) queued).result.fail(e);
                    }
                    log.warning("Indexing of " + repositoryDirectory
                            + " failed as settings were altered during the process.");
                }
                // Both branches mark the index as failed and fail this task's own future.
                setErrors(true);
                result.fail(e);
            } catch (Exception x) {
                // Catches the IndexingException for bulk errors, the IllegalStateException for
                // missing configuration, and any other failure.
                setErrors(true);
                log.log(Level.SEVERE, x.getMessage(), x);
                result.fail(x);
            }
        }
    }
}
