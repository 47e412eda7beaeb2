package edu.iastate.jtm.util;

/* ****************************************************************************
 * An information theoretic utility class
 */ 
public class InfoTheory {
	
	/**
	 * Dividing a natural-log entropy by ln 2 gives bits.
	 */
	private static final double LN2 = Math.log(2);

	/**
	 * Calculate the entropy, given the count of each possible value.
	 * 
	 * @param counts
	 * @param loc the start location
	 * @param dim the number of values
	 * @param relative true if the function returns the relative entropy
	 * @return the entropy
	 */
	public static double entropy (int[] counts, int loc, int dim, boolean relative) {
		int sum = 0;
		int n = loc + dim;
		for (int i = loc; i < n; i ++) sum += counts[i];
		double entropy = 0.0;
		for (int i = loc; i < n; i ++) {
			// Zero counts are skipped, since p·log p tends to 0 as p tends to 0. Counts {1,1,2}
			// give p = .25, .25, .5 and 1.5 bits.
			if (counts[i] > 0) {
				double p = counts[i] * 1.0 / sum;
				entropy -= p * Math.log(p);
			}
		}
		if (relative) {
			// Relative entropy divides by the maximum, ln dim, so a uniform spread gives 1.0.
			// Counts {1,1,2} give 1.5·ln2/ln3 ≈ 0.946. A dim of 1 makes the divisor 0.
			return entropy / Math.log(dim);
		} else {
			return entropy / LN2;
		}
	}

	/**
	 * Calculate the entropy, given the count of each possible value.
	 * 
	 * @param counts
	 * @param relative true if the function returns the relative entropy
	 * @return the entropy
	 */
	public static double entropy (int[] counts, boolean relative) {
		return entropy(counts, 0, counts.length, relative);
	}

	/**
	 * Calculate the entropy, given the frequency of each possible value.
	 * 
	 * @param freq
	 * @param loc the start location
	 * @param dim the number of values
	 * @param relative true if the function returns the relative entropy
	 * @return the entropy
	 */
	public static double entropy (double[] freq, int loc, int dim, boolean relative) {
		double sum = 0.0;
		int n = loc + dim;
		// Frequencies need not sum to 1, because they are normalised by this sum.
		for (int i = loc; i < n; i ++) sum += freq[i];
		double entropy = 0.0;
		for (int i = loc; i < n; i ++) {
			if (freq[i] > 0) {
				double p = freq[i] / sum;
				entropy -= p * Math.log(p);
			}
		}
		if (relative) {
			return entropy / Math.log(dim);
		} else {
			return entropy / LN2;
		}
	}

	/**
	 * Calculate the entropy, given the frequency of each possible value.
	 * 
	 * @param freq
	 * @param relative true if the function returns the relative entropy
	 * @return the entropy
	 */
	public static double entropy (double[] freq, boolean relative) {
		return entropy(freq, 0, freq.length, relative);
	}
}
