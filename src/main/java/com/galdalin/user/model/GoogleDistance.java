/*
 * Mirrors a Google Distance Matrix reply: each row's elements give duration, traffic duration and
 * distance, each as text plus an int value.
 */
package com.galdalin.user.model;

import java.util.List;

public class GoogleDistance {

	public String status;
	public List<String> origin_addresses;
	public List<String> destination_addresses;

	public List<Elements> rows;
	
	public static class Value {
		public String text;
		public int value;
	}

	public static class Element {
		public String status;
		public Value duration;
		public Value duration_in_traffic;
		public Value distance;
	}

	public static class Elements {
		public List<Element> elements;
	}
}
