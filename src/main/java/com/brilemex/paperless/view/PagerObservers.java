/*
 * Registers a PagerDataObserver on a PagerAdapter so the observer receives its data-set changes;
 * the observer class adds nothing to DataSetObserver.
 */
package com.brilemex.paperless.view;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;

/**
 * 数据观察者
 * 
 */
public final class PagerObservers {
	public static void registerObserver(PagerAdapter adapter,
			PagerDataObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	public static class PagerDataObserver extends DataSetObserver {

	}
}
