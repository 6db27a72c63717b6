/*
 * Inflates a panel of five image buttons and points each of them at this fragment as the click
 * listener, so every tap reaches the single onClick method, where the clicked view's id is what
 * would tell the buttons apart.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilemex.paperless.R;

public class FunctionMainFragment extends Fragment implements View.OnClickListener {

    private ImageView callButton;
    private ImageView noticeButton;
    private ImageView themeButton;
    private ImageView signButton;
    private ImageView systemButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The false argument leaves attaching to the fragment manager; attaching here as well
        // would add the view to the container twice.
        View view=inflater.inflate(R.layout.fragment_addition_main,container,false);
        callButton=view.findViewById(R.id.img_addition_call);
        noticeButton=view.findViewById(R.id.img_addition_notice);
        themeButton=view.findViewById(R.id.img_addition_theme);
        signButton=view.findViewById(R.id.img_addition_sign);
        systemButton=view.findViewById(R.id.img_addition_system);

        // One shared listener means a new button needs only a findViewById and a
        // setOnClickListener(this) line here.
        callButton.setOnClickListener(this);
        noticeButton.setOnClickListener(this);
        signButton.setOnClickListener(this);
        systemButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

    }
}
