/*
 * Holds an immutable score with a nullable expiry date, both set once by the constructor.
 */
package com.zaldaria.confluence.forums.model;

public class ActivityScore {

	private final long score;
	private final Long expiryDate;

	public ActivityScore(long score, Long expiryDate) {
		this.score = score;
		this.expiryDate = expiryDate;
	}

	public long getScore() {
		return score;
	}

	public Long getExpiryDate() {
		return expiryDate;
	}
}
