/*
 * Orders link items alphabetically by title, ignoring case; a null item or title throws
 * NullPointerException.
 */
package com.dalvivik.workplace.util;

import com.dalvivik.workplace.links.ILinkItem;

import java.util.Comparator;

public class SortTitle implements Comparator<ILinkItem> {

	@Override
	public int compare(ILinkItem o1, ILinkItem o2) {
		return o1.getTitle().compareToIgnoreCase(o2.getTitle());
	}
}
