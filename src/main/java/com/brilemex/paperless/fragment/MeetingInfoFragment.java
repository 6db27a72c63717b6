/*
 * Shows three pages in a ViewPager, each picked by one of three tab labels. A tab click moves the
 * pager, and the pager's onPageSelected repaints every tab so only the current one is highlighted.
 * Each time the fragment is created or shown again, it posts on the "refreshParticipantData" tag.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.FraPagerAdapter;
import com.brilemex.paperless.view.MeetingParticipantFragment;
import com.brilemex.paperless.view.MeetingSynopsisFragment;
import com.brilemex.paperless.view.MeetingTopicFragment;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * 会议信息：会议简介、会议议题、参会人员
 */
public class MeetingInfoFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private TextView[] tabs;
    public ViewPager viewPager;
    private List<Fragment> fragments;
    private FraPagerAdapter pagerAdapter; // viewpager适配器

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_meeting_info, container, false);
        // Array index i is both the page this tab opens and the tab that onPageSelected highlights
        // for page i.
        tabs = new TextView[]{(TextView) viewLayout.findViewById(R.id.tv_meeting_synopsis),
                (TextView) viewLayout.findViewById(R.id.tv_meeting_topic),
                (TextView) viewLayout.findViewById(R.id.tv_meeting_participant)};
        viewPager = viewLayout.findViewById(R.id.activity_viewpager_info);
        // The list order fixes the page indexes that the tabs select.
        fragments = new ArrayList<>();
        fragments.add(new MeetingSynopsisFragment());
        fragments.add(new MeetingTopicFragment());
        fragments.add(new MeetingParticipantFragment());
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        pagerAdapter = new FraPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of i is needed because the anonymous listener captures it.
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(page);
                }
            });
        }
        viewPager.setOnPageChangeListener(this);
        // Called directly so the first tab is highlighted at once for page 0, the page the pager
        // shows after its adapter is set.
        onPageSelected(0);
        // 刷新与会者签到状态
        EventBus.getDefault().post("", "refreshParticipantData");
        return viewLayout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged reacts only to show and hide on an existing fragment. Together with the
        // post in onCreateView, this makes the refresh run on first display and on each return.
        if (!hidden) {
            EventBus.getDefault().post("", "refreshParticipantData");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        //设置当前的title背景
        for (int i = 0; i < tabs.length; i++) {
            // The current tab gets the bottom-border drawable and the accent text color; the
            // others get the plain background color and the hint text color.
            tabs[i].setBackgroundResource(i == position ? R.drawable.meetings_border_bottom : R.color.main_right_item_choice_bg);
            tabs[i].setTextColor(getResources().getColor(i == position ? R.color.main_right_item_choice_bottom : R.color.main_right_item_hint));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
