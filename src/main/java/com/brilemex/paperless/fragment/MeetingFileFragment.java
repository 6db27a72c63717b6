/*
 * Shows three child fragments in a ViewPager under three text tabs: meeting files on page 0
 * (MeetingPresentationFragment), video on page 1 and public files on page 2. A tab click restyles
 * the tabs and moves the pager. A swipe reaches onPageSelected, which applies the same styling, so
 * tabs and pages stay in step either way.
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
 * 查看文档等
 */
public class MeetingFileFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private TextView tvMeetingFiles, tvMeetingVideo, tvPublicFile;
    public ViewPager viewPager;
    private List<Fragment> fragments;
    private FraPagerAdapter pagerAdapter; // viewpager适配器

    /**
     * Child fragment manager, because the pages are nested inside this fragment.
     */
    private FragmentManager fragmentManager = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_meeting_file, container, false);
        tvMeetingFiles = viewLayout.findViewById(R.id.tv_meeting_files);
        tvMeetingVideo = viewLayout.findViewById(R.id.tv_meeting_video);
        viewPager = viewLayout.findViewById(R.id.activity_viewpager_file);
        tvPublicFile = viewLayout.findViewById(R.id.tv_public_file);
        // The pager's pages belong to this fragment, so its child manager is used rather than the
        // activity's.
        fragmentManager = getChildFragmentManager();
        setupPages();
        setupListeners();

        return viewLayout;
    }

    /**
     * 初始化页面
     */
    private void setupPages() {
        // The list order fixes the page indices 0, 1 and 2 that the tab listeners and
        // onPageSelected rely on.
        fragments = new ArrayList<>();
        fragments.add(new MeetingPresentationFragment());
        fragments.add(new MeetingVideoFragment());
        fragments.add(new MeetingPublicFileFragment());

        //存入ViewPager适配器
        pagerAdapter = new FraPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * 设置点击事件
     */
    private void setupListeners() {
        // Each tab clears all styles, highlights itself and selects its page; when the page
        // actually changes, onPageSelected repeats the same styling.
        tvMeetingVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabStyles();
                Log.e("Tag", "点击实现！");
                tvMeetingVideo.setBackgroundResource(R.drawable.meetings_border_bottom);
                tvMeetingVideo.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                viewPager.setCurrentItem(1);
            }
        });
        tvPublicFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabStyles();
                Log.e("Tag", "点击实现！");
                tvPublicFile.setBackgroundResource(R.drawable.meetings_border_bottom);
                tvPublicFile.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                viewPager.setCurrentItem(2);
            }
        });
        tvMeetingFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabStyles();
                Log.e("Tag", "点击实现！");
                tvMeetingFiles.setBackgroundResource(R.drawable.meetings_border_bottom);
                tvMeetingFiles.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                viewPager.setCurrentItem(0);
            }
        });
        // Registers this fragment for page changes so that swipes restyle the tabs.
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * 恢复背景和字体颜色
     */
    private void resetTabStyles() {
        // Returns every tab to its plain background and hint colour; each caller then highlights
        // exactly one tab.
        tvMeetingFiles.setBackgroundResource(R.color.main_right_item_choice_bg);
        tvMeetingVideo.setBackgroundResource(R.color.main_right_item_choice_bg);
        tvPublicFile.setBackgroundResource(R.color.main_right_item_choice_bg);
        tvMeetingFiles.setTextColor(getResources().getColor(R.color.main_right_item_hint));
        tvMeetingVideo.setTextColor(getResources().getColor(R.color.main_right_item_hint));
        tvPublicFile.setTextColor(getResources().getColor(R.color.main_right_item_hint));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside 0 to 2 change nothing; the adapter holds only three pages.
        switch (position) {
//设置当前的title背景   0是第一个tab，1是第二个tab
            case 0:
                resetTabStyles();
                tvMeetingFiles.setBackgroundResource(R.drawable.meetings_border_bottom);
                tvMeetingFiles.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));

                break;
            case 1:
                resetTabStyles();
                tvMeetingVideo.setBackgroundResource(R.drawable.meetings_border_bottom);
                tvMeetingVideo.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                break;
            case 2:
                resetTabStyles();
                tvPublicFile.setBackgroundResource(R.drawable.meetings_border_bottom);
                tvPublicFile.setTextColor(getResources().getColor(R.color.main_right_item_choice_bottom));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
