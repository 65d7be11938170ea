package com.evbefen.mirisreg704;

/**
 * The class {@code com.evbefen.mirisreg704.MatchResult} determines the identify result that compared with native library
 */
public class MatchResult {
	/**
	 * The fields are set only in the constructor and have no setters, so instances are immutable.
	 */
	private String m_id;
	private float m_distance;
	private int m_total_score;

	public MatchResult(String id, float distance, int total_score) {
		m_id = id;
		m_distance = distance;
		m_total_score = total_score;
	}

	public String getId() {
		return m_id;
	}

	public float getDistance() {
		return m_distance;
	}

	public int getTotalScore() {
		return m_total_score;
	}
}
