/*
 * Shows one card per vote, holding its numbered title, a remark field and one CheckBox per option,
 * all added into the card's RadioGroup. Choices are kept in checkedOptions, keyed by option id
 * with the vote id as value, and each bind re-checks boxes from that map, so choices survive
 * recycling. In mode 2 the boxes are also checked from the given tickets, and they and the remark
 * field are disabled, making the cards read-only. For presses by the user, voteType 1 keeps one
 * option per vote checked; any other voteType allows at most voteType options checked for that
 * vote.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.Ticket;
import com.brilemex.paperless.model.VoteArray;

import java.util.HashMap;
import java.util.List;

public class VoteLeftListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	List<VoteArray> voteGroups;

	List<Ticket> tickets;

	/**
	 * Maps option id to vote id for every checked option across all votes. The map is public so
	 * callers can read the choices.
	 */
	public HashMap<String, String> checkedOptions;

	Context context;

	/**
	 * Mode 2 is read-only: boxes and remark fields are disabled, and ticket choices are shown.
	 */
	private int mode;

	public VoteLeftListAdapter(List<VoteArray> voteGroups, List<Ticket> tickets, Context context, int mode) {
		this.voteGroups = voteGroups;
		this.tickets = tickets;
		this.context = context;
		this.mode = mode;
		this.checkedOptions = new HashMap<String, String>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

	 View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_vote_left, null);
	 VoteLeftListAdapter.VoteViewHolder voteViewHolder=new VoteLeftListAdapter.VoteViewHolder(view);
	    return voteViewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
	 VoteViewHolder voteViewHolder=(VoteViewHolder)holder;
	 // The option boxes are rebuilt from scratch on each bind because the holder may be recycled
	 // from another vote.
	 voteViewHolder.optionGroup.removeAllViews();
	 // Collects this card's boxes so the single-choice branch can uncheck the boxes next to the
	 // one pressed.
	 final CheckBox[] checkBoxes = new CheckBox[voteGroups.get(position).array.length];
		for (int j = 0; j < voteGroups.get(position).array.length; j++) {
			CheckBox checkBox = new CheckBox(context);
			checkBox.setTextSize(24);
			checkBox.setPadding(30, 20, 0, 20);

			final int voteType = voteGroups.get(position).voteType;

			if (voteType ==1) {
				checkBox.setButtonDrawable(R.drawable.radio_button_style2);
			} else {
				checkBox.setButtonDrawable(R.drawable.radio_button_style4);
			}

			checkBox.setText(voteGroups.get(position).array[j].optionDetail);
			checkBox.setTextColor(context.getResources().getColor(R.color.bg_list));
							/* 将CheckBox动态添加到RadioGroup中 */
			voteViewHolder.optionGroup.addView(checkBox, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The view id is the option id parsed as an int, so option ids must be numeric. The
			// listener turns the id back into the map key.
			checkBox.setId(Integer.parseInt(voteGroups.get(position).array[j].optionId));
			/*
			 * 存储所有选项的CheckBox
			 */
			checkBoxes[j] = checkBox;

			// The listener is attached further down, so these setChecked calls restore state
			// without changing checkedOptions.
			if (checkedOptions.containsKey(voteGroups.get(position).array[j].optionId)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			final String voteId = voteGroups.get(position).voteId;

			// Ticket options are checked on top of any restored state. This also happens before
			// the listener is attached.
			if (mode == 2) {
				for (int k=0;k<tickets.size();k++) {
					if (tickets.get(k).ticket_option_id.equals(voteGroups.get(position).array[j].optionId)) {
						checkBox.setChecked(true);
					}
				}
				checkBox.setEnabled(false);
			}

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String optionKey = String.valueOf(buttonView.getId());
					if (isChecked) {
						// The map is updated for every change, whether it comes from a touch or
						// from a setChecked call below.
						if (!checkedOptions.containsKey(optionKey)) {
							Log.e("tag", "Log getId add" + buttonView.getId());
							checkedOptions.put(optionKey, voteId);
						}
					} else {
						if (checkedOptions.containsKey(optionKey)) {
							Log.e("tag", "Log getId remove" + buttonView.getId());
							checkedOptions.remove(optionKey);
						}
					}

					// isPressed separates a touch from the setChecked calls made here. Unchecking
					// a sibling runs that sibling's listener only to remove its entry, without
					// repeating the rule.
					if (buttonView.isPressed()) {
						if (voteType == 1) {
							// Single choice: every other box is unchecked, and each one drops its
							// own entry through its own listener.
							for (int i = 0; i < checkBoxes.length; i++) {
								Log.e("tag", checkBoxes[i].getId() + "Log checkBox1" + buttonView.getId());
								if (checkBoxes[i].getId() != buttonView.getId()) {
									checkBoxes[i].setChecked(false);
								} else {
									if (checkedOptions.containsKey(optionKey)) {
										checkBoxes[i].setChecked(true);
									}

								}
							}
						} else {
							// Counts this vote's entries, including the one just added. For
							// example, with voteType 2 and two options already chosen, pressing a
							// third gives i = 3 > 2, so the entry is removed and the box is
							// unchecked again.
							int i = 0;
							for (String checkedVoteId : checkedOptions.values()) {
								if (checkedVoteId.equals(voteId)) {
									i = i + 1;
								}
							}
							Log.e("tag", i + "Log voteType" + voteType);
							if (i > voteType) {
								if (checkedOptions.containsKey(optionKey)) {
									checkedOptions.remove(optionKey);
								}
								// checkBox is the box this listener belongs to, so this undoes the
								// press that went over the limit.
								checkBox.setChecked(false);
							}
						}
					}
				}
			});
		}

		// The remark shows the comment of the first ticket for this vote, or stays empty.
		voteViewHolder.remarkEdit.setText("");
		for (int k=0;k<tickets.size();k++) {
			if (voteGroups.get(position).voteId.equals(tickets.get(k).ticket_vote_id)) {
				if (tickets.size() > 0) {
					voteViewHolder.remarkEdit.setText("备注:"+ tickets.get(k).ticket_comment);
				}
				break;
			}
		}
		// Titles are numbered from 1, so position 0 shows as "1、" followed by the vote title.
		voteViewHolder.titleView.setText((position + 1)+"、"+voteGroups.get(position).voteTitle);
	}
	@Override
	public int getItemCount() {
		return voteGroups.size();
	}
	class VoteViewHolder extends RecyclerView.ViewHolder {
		TextView  titleView;
		RadioGroup optionGroup;
		EditText remarkEdit;
		public VoteViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.tv_theme);
			optionGroup=itemView.findViewById(R.id.radio_group);
			remarkEdit = itemView.findViewById(R.id.ed_tip);
			// The mode is read once, when the holder is created.
			if(mode == 2){
				remarkEdit.setEnabled(false);
			}
		}
	}


}
