/*
 * Shows a two-tab voting screen whose ViewPager is filled, on this fragment's child fragment
 * manager, with a single MeetingVoteRightFragment page. Tapping either tab TextView first resets
 * both tab styles, then highlights the tapped one and moves the pager. An "openVoteView" EventBus
 * event stores the wanted page index and posts a message, so VoteHandler changes the page on the
 * handler's thread rather than on the async EventBus thread. Registration happens in onCreateView
 * and is undone in onDestroy.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class MeetingVoteFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private TextView voteTab;
    public ViewPager viewPager;
    private TextView ballotTab;
    private FragmentManager fragmentManager = null;
    private VoteHandler voteHandler = new VoteHandler();
    private List<Fragment> fragments;
    private FraPagerAdapter pagerAdapter;
    /**
     * Page index written by openView on the EventBus thread and read by VoteHandler when its
     * message is handled.
     */
    private int pendingPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("tag", "初始化成功？？");
        View voteView = inflater.inflate(R.layout.fragment_meeting_vote, container, false);

        viewPager = voteView.findViewById(R.id.activity_viewpager_vote);
        voteTab = voteView.findViewById(R.id.tv_meeting_vote);
        ballotTab = voteView.findViewById(R.id.tv_meeting_ballot);

        // Nested pages belong to this fragment's own fragment manager.
        fragmentManager = getChildFragmentManager();
        // Registered after the views are found, so openView can reach the pager.
        EventBus.getDefault().register(this);

        setupPager();

        bindTabListeners();
        return voteView;
    }

    /**
     * ASYNC mode runs this off the main thread, so it does not touch the pager itself. It stores
     * the index and posts a message; the what value 2 is never inspected.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "openVoteView")
    public void openView(int pageChoice) {
        // Skips the request unless setupPager has already put at least one page in the list.
        if (fragments.size() > 0) {
            if (pagerAdapter != null) {
                pendingPage = pageChoice;
                voteHandler.sendEmptyMessage(2);
            }
        }
    }

    private void bindTabListeners() {
        ballotTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both tabs first leaves only the tapped tab highlighted.
                resetTabStyles();
                Log.e("Tag", "点击实现！");
                ballotTab.setBackgroundResource(R.drawable.meetings_border_bottom);
                ballotTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                viewPager.setCurrentItem(1);
            }
        });
        voteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabStyles();
                Log.e("Tag", "点击实现！");
                voteTab.setBackgroundResource(R.drawable.meetings_border_bottom);
                voteTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                viewPager.setCurrentItem(0);
            }
        });

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Puts both tabs back to the unselected background and hint text colour; every tab click and
     * the page-0 selection call it before highlighting one tab.
     */
    private void resetTabStyles() {
        voteTab.setBackgroundResource(R.color.main_right_item_choice_bg);
        ballotTab.setBackgroundResource(R.color.main_right_item_choice_bg);
        voteTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
        ballotTab.setTextColor(getResources().getColor(R.color.main_right_item_hint));
    }

    private void setupPager() {
        // Pages appear in list order, so index 0 is the MeetingVoteRightFragment.
        fragments = new ArrayList<Fragment>();
        fragments.add(new MeetingVoteRightFragment());
        // Uses the child manager assigned in onCreateView, so setupPager must run after that
        // assignment.
        pagerAdapter = new FraPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only position 0 restyles the tabs; any other position leaves them as they are.
        switch (position) {
            case 0:
                resetTabStyles();
                ballotTab.setBackgroundResource(R.drawable.meetings_border_bottom);
                ballotTab.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                break;
        }
    }

    /**
     * Created with the fragment, so it handles messages on the looper of the thread that built the
     * fragment; every message just applies pendingPage.
     */
    private class VoteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            viewPager.setCurrentItem(pendingPage);
        }
    }
}
