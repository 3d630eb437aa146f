/*
 * Runs as a scheduled job that asks ActivityScoreManager to recompute outdated activity scores,
 * and logs the start and finish at debug level. Any exception from the update is logged with its
 * stack trace and reported to the scheduler as a failed run. Otherwise the run is reported as
 * successful.
 */
package com.zaldaria.confluence.forums.service.jobs;

import com.zaldaria.confluence.forums.service.ActivityScoreManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActivityScoreUpdateJob implements JobRunner {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ActivityScoreUpdateJob.class);
	
	private final ActivityScoreManager activityScoreManager;
	
	@Autowired
	public ActivityScoreUpdateJob(final ActivityScoreManager activityScoreManager) {
		this.activityScoreManager = activityScoreManager;
	}
	
	@Override
	public JobRunnerResponse runJob(@Nonnull final JobRunnerRequest jobRunnerRequest) {
		LOGGER.debug("Starting to update outdated activity score");
		try {
			activityScoreManager.updateOutdatedActivityScores();
			LOGGER.debug("Finished updating outdated activity score");
		} catch (Exception e) {
			LOGGER.error("Error updating outdated activity score", e);
			// Catching Exception here turns every failure into a failed response, so the scheduler
			// gets its outcome from this method rather than from an uncaught error.
			return JobRunnerResponse.failed("Update activity score failed");
		}
		
		return JobRunnerResponse.success("Success");
	}
	
}
