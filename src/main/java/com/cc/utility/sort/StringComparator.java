/*
 * Sorts strings by Chinese-locale collation, using one collator that is created once and shared by
 * every instance.
 */
package com.cc.utility.sort;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 按中文排序字符串
 * 
 */
public class StringComparator implements Comparator<String> {


	private static Comparator cmp = Collator.getInstance(Locale.CHINA);

	@Override
	public int compare(String c1, String c2) {
		return cmp.compare(c1, c2);
	}

}
