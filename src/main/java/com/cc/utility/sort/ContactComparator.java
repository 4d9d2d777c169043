/*
 * Sorts contacts by name with a collator for the Chinese locale, so the order follows Chinese
 * collation rather than raw character codes.
 */
package com.cc.utility.sort;

import com.cc.model.Contact;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 排序联系对象
 * 
 */
public class ContactComparator implements Comparator<Contact> {

	private static Comparator cmp = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(Contact c1, Contact c2) {
		try {
			return cmp.compare(c1.getName(), c2.getName());
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception thrown while comparing is printed, and the two contacts are then
			// treated as equal.
			return 0;
		}
	}

}
