package com.galroto.codesearch.integration;

import com.galroto.codesearch.integration.git.GitAdapter;
import com.galroto.codesearch.integration.resources.RepositoryEntity;
import com.galroto.codesearch.util.ListenableFuture;
import com.galroto.codesearch.util.SharedkeyAesEncrypter;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * Command line entry point that indexes every searchable repository from a Gerrit installation.
 */
public class Indexer {
	private static final String SHARED_SECRET_KEY = "tf.integration.sharedSecret";
	private static final String SYSTEM_ID_KEY = "tf.integration.systemId";
	private static Logger log = Logger.getLogger("com.galroto.codesearch");
		
	/**
	 * static initializer to set log output format
	 */
	static {
        // Format: date, time, level, message, throwable, newline.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s: %5$s%6$s%n");
	}
		
	private Indexer() {}

	/**
	 * dumpStatistics will cause the index service to dump repeated statistics.
	 * It is designed to be called in a loop while producing non-interleaved
	 * output.
	 * 
	 */
	private static void dumpStatistics(IndexManager manager)
			throws InterruptedException {
		// dump statistics, skip if each index has been idle
		for (IndexStatistics stats : manager.getOpenIndexStatistics()) {
			// Idle indexes are skipped, so an idle pass returns at once and the caller's loop
			// spins without sleeping.
			if (!stats.hasRecentlyBeenIdle()) {
				log.finer(String.format(
						"applied: %d, failed: %d, pending: %d (total applied:"
								+ " %d, total failed: %d)\n",
						stats.getRecentChangesApplied(),
						stats.getRecentChangesFailed(),
						stats.getTotalChangesPending(),
						stats.getTotalChangesApplied(),
						stats.getTotalChangesFailed()));
				// Throttles output and polling while work is in progress.
				Thread.sleep(500);
			} else {
				log.finest("Skipping stats");
			}
		}
		log.finest("Done with stats");
	}
	
	/**
	 * Blocks until the adapter's indexing future completes, logging statistics while waiting.
	 */
	public static void index(IndexManager manager, String repoName, RepositoryEntity repo, Adapter adapter) throws Exception {
		// is there a previous indexed commit?
		String commitId = repo.getLastIndexedCommits().size() > 0 ? repo.getLastIndexedCommits()
				.values().iterator().next()	: null;
		log.finest("Last indexed commit " + commitId);
		
		Index index = manager.openIndex(repoName, adapter);
		index.setLastCommitId(commitId);
		index.setRepositoryId(repo.getId());
		index.setProjectId(repo.getProjectId());
		ListenableFuture<Void> indexFuture = adapter.index(index);
		
		//wait for async task to finish indexing.
		while (indexFuture != null && !indexFuture.isDone()) {
			dumpStatistics(manager);
		}
		// One final dump after completion so the last counts are logged.
		dumpStatistics(manager);
	}
	
	/**
	 * Resolves the repository under gitroot by its last path element and skips it, with a warning,
	 * if it is not a git directory.
	 */
	private static void indexRepository(String gitroot, RepositoryEntity repo, IndexManager manager) throws Exception{
		// repository root must exist
		File f = new File(gitroot, new File(repo.getRepositoryDirectory()).getName());
		String repositoryRootPath = f.getPath();
		// the top repository we know about is always relative to the
		// git root. We may not be able to connect to the
		// repository on disk by this name so try again with a .git
		// appended to the path.
		if (!f.exists()) {
			repositoryRootPath += ".git";
			f = new File(repositoryRootPath);
		}

		// A directory counts as a repository only if it has both objects and refs.
		if (f.exists()
				&& new File(f, "objects").exists()
				&& new File(f, "refs").exists()) {
			// This is what we need!
		} else {
			log.log(Level.WARNING, "Path " + repositoryRootPath 
					+ " does not appear to be a git repository!");
			return;
		}

		// git repositories need to chop off the .git on the
		// repository name if there is one
		String repoName = f.getName().equals(".git") ? f
				.getParentFile().getName() : f.getName();
		if (repoName.endsWith(".git")) {
			repoName = repoName.substring(0,repoName.length() - 4);
		}

		// The second argument is a folder to index; null indexes the whole tree of the default branch
		Adapter adapter = new GitAdapter(repositoryRootPath, null);
		index(manager, repoName, repo, adapter);
	}
		
	public static void main(String[] args) throws Exception {
		String gerritHome = "/opt/galroto/gerrit";
		
		// At most one argument, the Gerrit home; without it the default path is used.
		if (args.length > 1) {
			log.log(Level.WARNING, "Usage: Main <gerrit home dir>");
			System.exit(1);
		}
		else if (args.length > 0) gerritHome = args[0];
		
		String levelConf = System.getProperty("gerrit.indexer.log.level", System.getenv("GERRIT_INDEXER_LOG_LEVEL"));
		// Level.parse accepts names such as "FINE"; an unknown name throws and stops startup.
		Level level = (levelConf == null ? Level.INFO : Level.parse(levelConf.toUpperCase()));
		log.setLevel(level);
		// Assumes the root logger has at least one handler; without raising its level, finer
		// messages would be dropped.
		Logger.getGlobal().getParent().getHandlers()[0].setLevel(level);
		
		File configFile = new File(new File(gerritHome, "etc"), "gerrit.config");
		FileBasedConfig config = new FileBasedConfig(configFile, FS.DETECTED);
	    config.load();
	    String gitroot = config.getString("gerrit", null, "basePath");
	    
	    String tfBaseUrl = config.getString("teamforge", null, "url");
	    // Fails here if teamforge.url is missing, since the string would start with "null".
	    URI apiUri = new URI(tfBaseUrl + "/ctfrest/codesearchindex/v1");
	       
	    configFile = new File(new File(gerritHome, "etc"), "secure.config");
	    config = new FileBasedConfig(configFile, FS.DETECTED);
	    config.load();
	    log.finest("secure file: " + configFile.getPath() + " " + config);
	    String secret = config.getString("teamforge", null, "scmSharedSecret");
	    SharedkeyAesEncrypter crypt = new SharedkeyAesEncrypter();
	    // The shared secret is stored encrypted and decrypted before being published as a system
	    // property.
	    secret = crypt.decrypt(secret);		
	    System.setProperty(SHARED_SECRET_KEY, secret);  

	    // This file is read from the git base path, not from the Gerrit etc directory.
	    configFile = new File(gitroot, "teamforge-integration.config");
	    config = new FileBasedConfig(configFile, FS.DETECTED);
	    config.load();
	    String systemId = config.getString("teamforge", null, "externalSystemId");     
	    System.setProperty(SYSTEM_ID_KEY, systemId);
	    
	    Date startDate = new Date();
	    try (IndexManager manager = new IndexManager(apiUri)) { 
	    	// The null-named index is used only to list repositories.
	    	Index index = manager.openIndex(null, null);
			List<RepositoryEntity> repos = index.getSearchableRepositories();
			log.info("Starting indexer for system " + systemId + ". Number of searchable repositories = " + repos.size());
			for (RepositoryEntity repo : repos) {
				// One repository's failure is logged and the loop moves on to the next.
				try {
					indexRepository(gitroot, repo, manager);
				} catch (IndexingTerminatedException e) {
					// indexing was terminated for this repository; skip it
				} catch (Exception e) {
					// log exceptions and continue
					log.log(Level.WARNING, new File(repo.getRepositoryDirectory()).getName() + ": indexing failed", e);
				}
			}	    	
	    } catch (Exception e) {
	    	// This also catches failures from the repository loop's setup and from closing the
	    	// manager, not only the listing.
	    	log.log(Level.SEVERE, "Unable to retrieve list of repositories", e);
			throw e;
		}
	    Date endDate = new Date();
	    // Duration in seconds with a fraction, for example 2500 ms gives 2.5 s.
	    log.info("Indexing is done. Duration: " + (endDate.getTime() - startDate.getTime())/1000.0 + " s");
	}
}
