/*
 * Classifies reputation scores: a negative score flags phishing, and its absolute value is banded
 * into a risk level by the ScoreRange lower bounds.
 */
package com.zenrivio.wp.sdk;

public class WPReputation {
	
	WPReputation() {}
	
	public static enum ScoreRange {
		MinimalLow(0),
		MinimalHigh(14),
		UnverifiedLow(15),
		UnverifiedHigh(29),
		MediumLow(30),
		MediumHigh(49),
		HighLow(50),
		HighHigh(127);
		
		
		private final int  mValue;
		
		ScoreRange(int value) {
			mValue =  value;
		}
		public int value() {
			return mValue;
		}
	};
	public static enum Risk { 
		Minimal, 
		Unverified,
		Medium,
		High 
	};

	/**
	 * Negates phishing scores first, so -40 becomes 40, which is at least MediumLow (30) and below
	 * HighLow (50), giving Medium.
	 */
	public static Risk getRiskLevel(int score) {
		if(score < ScoreRange.MinimalLow.value()) {
			score = -score;
		}
		return (score < ScoreRange.UnverifiedLow.value() ? Risk.Minimal:
					( score< ScoreRange.MediumLow.value()? Risk.Unverified:
							(score < ScoreRange.HighLow.value() ? Risk.Medium: Risk.High)
					)
				);
	}
	/**
	 * Phishing is carried only in the sign of the score.
	 */
	public static boolean isPhishing(int score) {
		return score < 0 ;
	}
}
