/*
 * Shows one vote item per list row, each with a title text, a three-choice radio group and a
 * comment box, and records what the user picks. getView builds each row once and keeps it in
 * viewCache by position, so choices survive scrolling. The radio listener writes a code per option
 * id into selectedValues and notes that id in changedOptionIds for the caller to read. When
 * viewMode is 2 every input is disabled, and the choice and comment are filled in from the
 * matching userDetails entry instead.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.BallotArray;
import com.brilemex.paperless.model.UserDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BallotAdapter extends BaseAdapter {
    private List<BallotArray> ballots = null;
    /**
     * Scratch arrays refilled on every getView call from the current item's JSON; they hold only
     * the data of the last row built.
     */
    private String[] templateTitles;
    private String[] optionTexts;
    private Context context = null;
    private List<UserDetail> userDetails = null;
    /**
     * Row views by list position; convertView is not used, so each position keeps its own view and
     * its radio state for the adapter's lifetime.
     */
    public SparseArray<View> viewCache = null;
    public SparseArray <String> selectedValues = null;   //用于保存投票选择结果
    public List<Integer> changedOptionIds = null; //投票结果被改变的列表
    private int viewMode;

    public BallotAdapter(List<BallotArray> ballots, Context context, int mode, List<UserDetail> users) {
        this.ballots = ballots;
        this.context = context;
        this.userDetails = users;
        this.viewCache = new SparseArray<View>();
        this.selectedValues = new SparseArray<String>();
        this.changedOptionIds = new ArrayList<Integer>();
        this.viewMode = mode;

        Log.e("TAG", "arrays"+ballots.size());
    }

    @Override
    public int getCount() {
        return ballots.size();
    }

    @Override
    public Object getItem(int position) {
        return ballots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder;

        // A cached view is reused as is; only the title text further down is rebuilt for it.
        if (viewCache.get(position) == null) {
            //如果缓存中没有这个位置,那么新建一个
            //并加入缓存中
            view = ViewGroup.inflate(parent.getContext(), R.layout.fragment_vote_right, null);
            holder = new ViewHolder();
            holder.titleView = view.findViewById(R.id.tv_item_theme);
            holder.commentEdit = view.findViewById(R.id.ed_tip);
            holder.optionGroup = view.findViewById(R.id.radio_group_item);
            holder.agreeRadio = view.findViewById(R.id.radio_item_agree);
            holder.disagreeRadio = view.findViewById(R.id.radio_item_disagree);
            holder.passRadio = view.findViewById(R.id.radio_item_pass);



            if (viewMode == 2) {
                holder.commentEdit.setEnabled(false);
                holder.optionGroup.setEnabled(false);
                holder.agreeRadio.setEnabled(false);
                holder.disagreeRadio.setEnabled(false);
                holder.passRadio.setEnabled(false);
                // The first userDetails entry whose jutkOptId equals this item's ju_opt_id is
                // used; if none matches, no button is checked and the comment stays empty.
                for(int i = 0 ;i<userDetails.size(); i++) {
                    if(ballots.get(position).ju_opt_id.equals(userDetails.get(i).jutkOptId)) {
                        String opt = userDetails.get(i).jutkType;
                        // jutkType "0" checks agreeRadio, "1" checks disagreeRadio, and any other
                        // value checks passRadio.
                        if (opt.equals("0")) {
                            holder.agreeRadio.setChecked(true);
                        }else if(opt.equals("1")){
                            holder.disagreeRadio.setChecked(true);
                        }else{
                            holder.passRadio.setChecked(true);
                        }
                        holder.commentEdit.setText("备注:" + userDetails.get(i).jutkComment);
                        break;
                    }
                }
            }
            // Parsed once so the listener can key selectedValues by it; a non-numeric ju_opt_id
            // throws NumberFormatException here.
            final int optionId = Integer.parseInt(ballots.get(position).ju_opt_id);
            // The listener is attached after the mode-2 prefill, so those checks made in code are
            // not recorded as user changes; only later clicks reach selectedValues.
            holder.optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Codes follow the prefill mapping: agree "0", disagree "1", pass "2".
                    // changedOptionIds keeps each id once, in the order of its first change.
                    if (i == holder.agreeRadio.getId()) {
                        selectedValues.put(optionId, "0");
                    } else if(i == holder.disagreeRadio.getId()) {
                        selectedValues.put(optionId, "1");
                    } else if(i == holder.passRadio.getId()) {
                        selectedValues.put(optionId, "2");
                    }
                    if (!changedOptionIds.contains(optionId)) {
                        changedOptionIds.add(optionId);
                    }
                }
            });
            holder.commentEdit = view.findViewById(R.id.ed_tip);

            if (viewMode == 2) {
                holder.commentEdit.setEnabled(false);
            }

            view.setTag(holder);
            viewCache.put(position, view);
        } else {
            //否则直接从缓存中取出而不是重新创建
            view = viewCache.get(position);
            holder = (ViewHolder) view.getTag();
        }

        // judge_opt_title is a JSON array of objects with a tpl_title field, and ju_opt_title an
        // object whose options array gives the matching text by index; a JSONException is only
        // printed.
        try {
            JSONArray jsonArray = new JSONArray(ballots.get(position).judge_opt_title);
            templateTitles = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                templateTitles[i] = jsonObject.getString("tpl_title");
            }

            JSONObject object1 = new JSONObject(ballots.get(position).ju_opt_title);
            JSONArray jsonArray1 = object1.getJSONArray("options");
            optionTexts = new String[jsonArray1.length()];
            for(int i = 0;i<jsonArray1.length();i++){
                optionTexts[i] = jsonArray1.getString(i);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        StringBuffer title = new StringBuffer();
        // Lines pair entries by index, driven by the length of templateTitles. For tpl_title
        // values A and B and options x and y, the text is "\tA:x\n\tB:y\n".
        for (int i = 0; i < templateTitles.length; i++) {
            title.append("\t" +templateTitles[i] +":"+ optionTexts[i] +"\n");
        }
        holder.titleView.setText(title.toString());
        return view;
    }
    /**
     * Holds the row's widgets so a cached view can be updated without searching it again; it is
     * stored as the view's tag.
     */
    class ViewHolder {
        TextView titleView  ;
        RadioGroup optionGroup;
        RadioButton agreeRadio;
        RadioButton disagreeRadio;
        RadioButton passRadio;
        EditText commentEdit;
    }
}
