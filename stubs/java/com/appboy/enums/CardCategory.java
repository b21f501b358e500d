// Stand-in for the Appboy SDK's CardCategory: the kinds of news feed cards.
package com.appboy.enums;

import java.util.EnumSet;

public enum CardCategory {
	ADVERTISING, ANNOUNCEMENTS, NEWS, SOCIAL, NO_CATEGORY;

	public static final EnumSet<CardCategory> ALL_CATEGORIES = EnumSet.allOf(CardCategory.class);
}
