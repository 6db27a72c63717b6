/*
 * Hosts a signature pad: one SignNameDrawPenView inside a frame, with pen buttons, a color radio
 * group, a submit button and a close button that swaps in a blank pad. Submitting asks the pad to
 * push the signature and sets isUploading, which blocks repeat submissions until an "updateIsPush"
 * EventBus event clears it. The pad is sized to the measured frame when known, otherwise to 70% by
 * 80% of the screen.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.util.ToastUtil;
import com.brilemex.paperless.widget.signWriteNameControl.SignNameDrawPenView;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class WriteSignNameFragment extends Fragment implements View.OnClickListener {
    private ImageView penColorButton1, penColorButton2, penColorButton3;
    private TextView pushButton, closeButton;
    private FrameLayout frameLayout;
    private RadioGroup colorGroup;
    private SignNameDrawPenView drawPenView;
    /**
     * Set when pushSign accepts a signature and cleared by updateIsPush. While it is true,
     * submitSign only shows a toast.
     */
    private boolean isUploading = false;
    private int frameWidth, frameHeight;
    private int screenWidth, screenHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so that resetDrawPenView's fallback size follows the current
        // display.
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_write_name, container, false);
        pushButton = view.findViewById(R.id.tv_push_sign);
        closeButton = view.findViewById(R.id.tv_close_sign);
        penColorButton1 = view.findViewById(R.id.image_pen_color1);
        penColorButton2 = view.findViewById(R.id.image_pen_color2);
        penColorButton3 = view.findViewById(R.id.image_pen_color3);
        pushButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        colorGroup = view.findViewById(R.id.radio_group_color);

        frameLayout = view.findViewById(R.id.frame_view);

        // The posted read runs after layout, which is later than the addDrawPenView call below. A
        // first pad therefore gets the screen-based size, and later pads get the frame's size.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                frameWidth = frameLayout.getWidth();
                frameHeight = frameLayout.getHeight();
            }
        });
        addDrawPenView();
        setupListeners();
        return view;
    }

    private void setupListeners() {
        penColorButton3.setOnClickListener(this);
        penColorButton1.setOnClickListener(this);
        penColorButton2.setOnClickListener(this);
        // The three color options map to pen colors 0, 1 and 2, and are ignored when there is no
        // pad.
        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                if (drawPenView != null) {
                    switch (checkedId) {
                        case R.id.radio_button_color1:
                            drawPenView.setPenColor(0);
                            break;
                        case R.id.radio_button_color2:
                            drawPenView.setPenColor(1);
                            break;
                        case R.id.radio_button_color3:
                            drawPenView.setPenColor(2);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Any payload clears the flag, and its value is not read.
     */
    @Subscriber(mode = ThreadMode.ASYNC, tag = "updateIsPush")
    public void updateIsPush(String isPush) {
        isUploading = false;
    }

    /**
     * Reuses an existing pad so that its strokes survive a rebuilt view. A pad is built only when
     * none exists.
     */
    private void addDrawPenView() {
        Log.e("Tag",frameWidth+"frameLayoutWidth"+frameHeight+(","+screenWidth+","+screenHeight));
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        if (drawPenView == null) {
            if (frameWidth > 0 && frameHeight > 0) {
                drawPenView = new SignNameDrawPenView(getActivity(), frameWidth, frameHeight);
            } else {
                // On a 1920 by 1080 screen, this fallback gives a pad of 1344 by 864.
                drawPenView = new SignNameDrawPenView(getActivity(), (int) (screenWidth * 0.7), (int) (screenHeight * 0.8));
            }
        } else if (drawPenView.getParent() != null) {
            // A kept pad still sits in the frame of the previous view.
            ((ViewGroup) drawPenView.getParent()).removeView(drawPenView);
        }
        // A view can have only one parent, which is why a kept pad is detached from its old parent
        // before this add.
        frameLayout.addView(drawPenView);
    }

    /**
     * When pushSign returns false, a toast asks the user to sign first and the flag stays false.
     * With no pad, nothing happens.
     */
    private void submitSign() {
        if (!isUploading) {
            if (drawPenView != null) {
                boolean pushed = drawPenView.pushSign();
                if (pushed) {
                    ToastUtil.showToast(getActivity(), "开始提交！");
                    isUploading = true;
                } else {
                    ToastUtil.showToast(getActivity(), "请先签名！");
                    isUploading = false;
                }
            }
        } else {
            ToastUtil.showToast(getActivity(), "上传中，请稍后！");
        }
    }

    /**
     * Clears the signature by replacing the pad with a new one, sized to the frame when it has
     * been measured.
     */
    private void resetDrawPenView() {
        if (drawPenView != null) {
            frameLayout.removeView(drawPenView);
        }
        if (frameWidth > 0 && frameHeight > 0) {
            drawPenView = new SignNameDrawPenView(getActivity(), frameWidth, frameHeight);
        } else {
            drawPenView = new SignNameDrawPenView(getActivity(), (int) (screenWidth * 0.7), (int) (screenHeight * 0.8));
        }
        frameLayout.addView(drawPenView);
    }

    /**
     * Pen buttons highlight the chosen one at full alpha. Pen 3 selects mode 1. Pens 1 and 2
     * select mode 0 with widths 20 and 30.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_pen_color3:
                if (drawPenView != null) {
                    penColorButton3.setAlpha(1.0f);
                    penColorButton1.setAlpha(0.5f);
                    penColorButton2.setAlpha(0.5f);
                    drawPenView.setPenMode(1);
                }
                break;
            case R.id.image_pen_color1:
                if (drawPenView != null) {
                    penColorButton3.setAlpha(0.5f);
                    penColorButton1.setAlpha(1.0f);
                    penColorButton2.setAlpha(0.5f);
                    drawPenView.setPenMode(0);
                    drawPenView.setPenWidth(20);
                }
                break;
            case R.id.image_pen_color2:
                if (drawPenView != null) {
                    penColorButton3.setAlpha(0.5f);
                    penColorButton1.setAlpha(0.5f);
                    penColorButton2.setAlpha(1.0f);
                    drawPenView.setPenMode(0);
                    drawPenView.setPenWidth(30);
                }
                break;
            case R.id.tv_push_sign:
                submitSign();
                break;
            case R.id.tv_close_sign:
                resetDrawPenView();
                break;
        }
    }
}
