/*
 * The tab views are found first, the pager is built next, and the listeners are bound last,
 * because the click handlers call viewPager.setCurrentItem and that needs an adapter in place. The
 * page list is the only source of page indices, so initPager, bindTabClicks and onPageSelected
 * must change together. A selected tab uses the meetings_border_bottom drawable with
 * main_right_item_choice_bottom text. An unselected tab uses the main_right_item_choice_bg
 * background with main_right_item_hint text. Nothing styles a tab at startup, so the first look
 * comes from the layout until the first click or page change.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.FraPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Secretary screen with five pages. Tab clicks set the page, and page swipes restyle the tabs, so
 * the two stay in sync in both directions.
 */
public class MeetingSecretaryFragment extends Fragment implements ViewPager.OnPageChangeListener {

	/**
	 * Public, so code outside this fragment can read or drive the pager directly.
	 */
	public  ViewPager viewPager;
	private List<Fragment> fragments;
	private FraPagerAdapter pagerAdapter;
	/**
	 * Stays null until onCreateView, which assigns it before initPager hands it to the adapter.
	 */
	private FragmentManager fragmentManager = null;

	private TextView voteTab;
	private TextView ballotTab;
	/**
	 * callTab is looked up and cleared with the others but never highlighted, so it stays
	 * unselected.
	 */
	private TextView callTab;
	private TextView syncTab;
	private TextView pushTab;
	/**
	 * noticeTab drives page 4, which holds MeetingSecretaryWindowFragment.
	 */
	private TextView noticeTab;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_meeting_secretary, container,false);
		viewPager = rootView.findViewById(R.id.activity_viewpager_secretary);
		voteTab = rootView.findViewById(R.id.tv_secretary_vote);
		ballotTab = rootView.findViewById(R.id.tv_secretary_ballot);
		callTab = rootView.findViewById(R.id.tv_secretary_call);
		syncTab = rootView.findViewById(R.id.tv_secretary_sync);
		pushTab = rootView.findViewById(R.id.tv_secretary_push);
		noticeTab = rootView.findViewById(R.id.tv_secretary_notice);

		// Nested pages belong to this fragment's own fragment manager.
		fragmentManager=getChildFragmentManager();
		// initPager must run before bindTabClicks because a click calls setCurrentItem on the
		// pager that initPager sets up.
		initPager();
		bindTabClicks();
		return rootView;
	}

	/**
	 * Tab-to-page mapping is vote 0, ballot 1, sync 2, push 3, notice 4. It must match the fragment
	 * order in initPager and the cases in onPageSelected. callTab gets no listener here; it is only
	 * reset.
	 */
	private void bindTabClicks() {
		voteTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reset comes first, so after the highlight exactly one tab looks selected.
				resetTabStyles();
				voteTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				voteTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				// When the page actually changes, setCurrentItem also fires onPageSelected, which
				// applies the same style again, so the click and swipe paths end in the same
				// state.
				viewPager.setCurrentItem(0);
			}
		});
			ballotTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					resetTabStyles();
					Log.e("Tag","点击实现！");
					ballotTab.setBackgroundResource(R.drawable.meetings_border_bottom);
					ballotTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
					viewPager.setCurrentItem(1);
				}
			});
		syncTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetTabStyles();
				Log.e("Tag","点击实现！");
				syncTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				syncTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				viewPager.setCurrentItem(2);
			}
		});
		pushTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetTabStyles();
				Log.e("Tag","点击实现！");
				pushTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				pushTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				viewPager.setCurrentItem(3);
			}
		});
		noticeTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetTabStyles();
				Log.e("Tag","点击实现！");
				noticeTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				noticeTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				viewPager.setCurrentItem(4);
			}
		});
		// Registering this fragment makes onPageSelected the path that restyles the tabs after a
		// swipe.
		viewPager.setOnPageChangeListener(this);
	}

	private void initPager() {
		fragments = new ArrayList<Fragment>();
		// The order of adds fixes the page indices: left 0, right 1, sync 2, push 3, window 4.
		fragments.add(new MeetingSecretaryLeftFragment());
		fragments.add(new MeetingSecretaryRightFragment());
		fragments.add(new MeetingSecretarySyncFragment());
		fragments.add(new MeetingSecretaryPushFragment());
		fragments.add(new MeetingSecretaryWindowFragment());
		// The adapter gets the child fragment manager, so the pages are owned by this fragment
		// rather than by the activity.
		pagerAdapter = new FraPagerAdapter(fragmentManager, fragments);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 4 covers all four neighbours of any page, so all five pages stay alive and
		// are not rebuilt when switching.
		viewPager.setOffscreenPageLimit(4);
	}

	/**
	 * Clears all six tabs, including call, which has no page. The caller then highlights
	 * exactly one.
	 */
	private void resetTabStyles(){
		voteTab.setBackgroundResource(R.color.main_right_item_choice_bg);
		ballotTab.setBackgroundResource(R.color.main_right_item_choice_bg);
		callTab.setBackgroundResource(R.color.main_right_item_choice_bg);
		syncTab.setBackgroundResource(R.color.main_right_item_choice_bg);
		pushTab.setBackgroundResource(R.color.main_right_item_choice_bg);
		noticeTab.setBackgroundResource(R.color.main_right_item_choice_bg);

		// Text colors are reset for five tabs only; callTab's text color is never changed
		// anywhere, so it needs no reset.
		noticeTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
		voteTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
		ballotTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
		syncTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
		pushTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
	}

	/**
	 * Required by OnPageChangeListener; scroll progress is not used.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// Mirrors the click handlers. Positions outside 0 to 4 leave the tab styles unchanged.
		switch (position){
			case 0:
				resetTabStyles();
				voteTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				voteTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				break;
			case 1:
				resetTabStyles();
				ballotTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				ballotTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				break;
			case 2:
				resetTabStyles();
				syncTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				syncTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				break;

			case 3:
				resetTabStyles();
				pushTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				pushTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				break;

			case 4:
				resetTabStyles();
				noticeTab.setBackgroundResource(R.drawable.meetings_border_bottom);
				noticeTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
				break;

			default:
				break;
		}
	}

	/**
	 * Required by OnPageChangeListener; scroll state changes are not used.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
