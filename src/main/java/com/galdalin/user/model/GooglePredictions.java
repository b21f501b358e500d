/*
 * Holds a Google place autocomplete reply: a status and predictions with description, id,
 * reference and place_id.
 */
package com.galdalin.user.model;

import java.util.List;

public class GooglePredictions {

	public String status;
	public List<Prediction> predictions;

	public class Prediction {
		public String description;
		public String id;
		public String reference;
		public String place_id;
	}

}
