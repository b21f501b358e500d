/*
 * Holds an address search status and its results, each with title, vicinity and a list of position
 * numbers.
 */
package com.galdalin.user.model;

import java.util.List;

public class GaldalinAddressSearch {
	public String status;
	public List<Result> results;

	public class Result {
		public String title;
		public String vicinity;
		public List<Double> position;
	}
}
