package com.galroto.codesearch.integration;

/**
 * Counts are of commits; "recent" values are reset by the implementation once it has been idle.
 */
public interface IndexStatistics {

	/**
	 * Indicates whether or not the given index is known not to be performing
	 * any work.
	 * 
	 * @return a boolean indicating whether or not the given index is not
	 *         executing any work
	 */
	public boolean hasRecentlyBeenIdle();

	/**
	 * Returns the number of commits that have been indexed recently. The value
	 * returned will be reasonably up-to-date, but is not guaranteed to include
	 * any active changes. The exact value returned depends on the underlying
	 * managed {@link Index}.
	 * 
	 * @return the number of commits that have been indexed recently.
	 */
	public int getRecentChangesApplied();

	/**
	 * Returns the number of commits that have failed recently. The value
	 * returned will be reasonably up-to-date, but is not guaranteed to include
	 * any active changes. The exact value returned depends on the underlying
	 * managed {@link Index}.
	 * 
	 * @return the number of commits that have failed recently.
	 */
	public int getRecentChangesFailed();

	/**
	 * Returns the total number of commits that are being indexed or are
	 * currently queued for indexing.
	 * 
	 * @return the total number of commits being indexed or queued
	 */
	public int getTotalChangesPending();

	/**
	 * Returns the total number of commits that have completed indexing. This
	 * value is not guaranteed to include any non-empty commits that have been
	 * fully processed but are not considered a representation of valid source
	 * code. The exact meaning of "valid source code" depends on the underlying
	 * managed {@link Index}.
	 * 
	 * @return the total number of commits that have been indexed
	 */
	public int getTotalChangesApplied();

	/**
	 * Returns the total number of commits that have failed. This value is not
	 * guaranteed to include any non-empty commits that have been fully
	 * processed but are not considered a representation of valid source code.
	 * The exact meaning of "valid source code" depends on the underlying
	 * managed {@link Index}.
	 * 
	 * @return the total number of failed commits
	 */
	public int getTotalChangesFailed();

}
