/*
 * Builds dialogs for one context and a floating countdown overlay, and reports outcomes through a
 * DialogCallback. showTimerWindow lazily creates the overlay settings and a draggable timer view,
 * then shows a picker dialog. That dialog's start button calls startCountDown, which attaches the
 * view and runs a CountDownTimer that counts down its own hour, minute and second fields.
 * Position, last chosen time and the hidden flag persist across calls. Separate methods show a
 * status alert, password and exit dialogs, and parse vote and judge access lists.
 */
package com.brilemex.paperless.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class TimerDialog implements NumberPicker.Formatter {

	private Context context;
	
	private DialogCallback callback;

	private ApiBusiness serviceApi;
	/**
	 * User whose password change is sent; the access checks take their own userId argument.
	 */
	private String userId;
	
	private int width;

	private int height;

	private View timerView;
	/**
	 * Overlay settings, built on the first showTimerWindow call and reused; drags write the
	 * position into them.
	 */
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	/**
	 * -1 means no saved time, so the picker dialog opens at zero; it is set by a started countdown
	 * and cleared by reset.
	 */
	private int savedHour = -1;
	/**
	 * Kept so a new start, the close button or dismissTimer can cancel the running countdown.
	 */
	private CountDownTimer timer;

	/**
	 * Remaining time shown on the overlay; onTick reads and decrements these in place.
	 */
	private int minute;
	private int second;
	private int hour;
	/**
	 * Picker values of the last started countdown, restored when savedHour is not negative.
	 */
	private int savedMinute;
	private int savedSecond;
	private TextView timeText;
	/**
	 * Overlay offset from the bottom-left corner; drags update it, so a reopened timer appears
	 * where it was left.
	 */
	private int posX = 20;
	private int posY = 120;
	/**
	 * True while the timer view is detached; startCountDown and dismissTimer check it before
	 * calling removeView.
	 */
	private boolean timerHidden = true;
	private ImageView closeButton;
	
	public TimerDialog(DialogCallback callback, String userId, ApiBusiness serviceApi, Context context, int width, int height) {
		super();
		this.serviceApi = serviceApi;
		this.callback = callback;
		this.context = context;
		this.height = height;
		this.width = width;
		this.userId = userId;
	}

	/**
	 * Status must not be null, since equals is called on it; wait and dispose echo callContent,
	 * and anything else counts as a refused screen-share request.
	 */
	public void showCallStatus(String status,String callContent){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");	
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if(status.equals("wait")){
		builder.setMessage("你发送的呼叫服务:"+callContent+"\n秘书稍后会处理！");
		}else if(status.equals("dispose")){
			builder.setMessage("你发送的呼叫服务:"+callContent+"\n秘书已处理！");
		}else{
			// When ImageBrowseActivity is on top, a showTipDialog event is posted instead and no
			// alert is shown.
			if(ProtocolUtil.isTopActivity("ImageBrowseActivity", context)){
				EventBus.getDefault().post("","showTipDialog");
				return;
			}
			builder.setMessage("秘书拒绝了你发起同屏的申请！");
		}
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
			builder.show();
	}

	public void showResetPwdDialog(int width, int heigth) {
		//修改密码
		final Dialog dialog = new Dialog(context, R.style.Custom_Progress);
		// Sized from the arguments, not from the width and height fields.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, heigth);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_reset_psd, null);

		TextView resetTx=view.findViewById(R.id.tx_reset_true);
		TextView resetFalse=view.findViewById(R.id.tx_reset_false);
		final EditText oldPsd=view.findViewById(R.id.edit_old_pwd);
		final EditText newPsd=view.findViewById(R.id.edit_new_pwd);
		resetTx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends when either box has text, so one empty box still goes through; the length
				// check counts spaces but trimming comes after it, so a box holding only spaces is
				// sent as empty.
				if (oldPsd.getText().length() != 0 ||newPsd.getText().length() != 0) {
					resetPassword(oldPsd.getText().toString().trim(),newPsd.getText().toString().trim());
				}

				dialog.dismiss();
			}
		});
		//取消
		resetFalse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view, lp);
		// Back presses and outside touches are ignored, so only the two buttons close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	private void resetPassword(String oldPwd, String newPwd) {
		// Whatever result_code the server returns is handed to onResultCode unchecked; a missing
		// code is only printed.
		serviceApi.sendChangePasswordRequest(context, userId, oldPwd, newPwd, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				try {
					callback.onResultCode(jsonObject.getString("result_code"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Reports onVoteAccess(true) when the entry whose vote_group_id equals voteId lists userId in
	 * vote_group_access_uid, or when that list is empty or the text null; otherwise it reports
	 * nothing. E.g. '12,15' with userId '15' reports true; split does not trim, so '12, 15' does
	 * not match '15'.
	 */
	public void handleVoteResult(JSONObject jsonObject, String userId, String voteId){
		try {
			String result_code = jsonObject.getString("result_code");
			if(result_code.equals("1")){
				JSONArray jsonArray = jsonObject.getJSONArray("result_data");
				if(jsonArray.length()>0){
					for(int i =0;i<jsonArray.length();i++){
						JSONObject voteGroup  = jsonArray.getJSONObject(i);
						// A missing vote_group_id throws, and the empty catch silently ends the
						// whole scan.
						String vote_group_id = voteGroup.getString("vote_group_id");
						if(voteGroup.has("vote_group_access_uid")){
							if(vote_group_id.equals(voteId)){
								String access_uids = voteGroup.getString("vote_group_access_uid");
								if (!access_uids.equals("null")&&!ProtocolUtil.isEmptyString(access_uids)) {
									String[] uids = access_uids.split(",");
									boolean canVote = false;
									for (int j = 0; j <uids.length ; j++) {
										if (uids[j].equals(userId)) {
											canVote = true;
										}
									}
									if (canVote) {
										callback.onVoteAccess(true);
									}
								}
								else {
									callback.onVoteAccess(true);
								}
						}
							
					}
						}
				}
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Same rules as handleVoteResult, using judge_id and judge_access_uid and reporting through
	 * onJudgeAccess; each matching entry can report again.
	 */
	public void handleJudgeResult(JSONObject jsonObject, String userId, String judgeId){
		try {
			String result_code = jsonObject.getString("result_code");
			if(result_code.equals("1")){
				JSONArray jsonArray = jsonObject.getJSONArray("result_data");
				if(jsonArray.length()>0){
					for(int i =0;i<jsonArray.length();i++){
						JSONObject judge  = jsonArray.getJSONObject(i);
						String judge_id = judge.getString("judge_id");
						if(judge.has("judge_access_uid")){
							if(judge_id.equals(judgeId)){
								String access_uids = judge.getString("judge_access_uid");

								if (!access_uids.equals("null")&&!ProtocolUtil.isEmptyString(access_uids)) {
									String[] uids = access_uids.split(",");
									boolean canJudge = false;
									for (int j = 0; j <uids.length ; j++) {
										if (uids[j].equals(userId)) {
											canJudge = true;
										}
									}
									if (canJudge) {
										callback.onJudgeAccess(true);
									}
								}
								else {
									callback.onJudgeAccess(true);
								}
							}
						}

					}
				}
			}
		} catch (JSONException e) {
		}
	}
	
	public void showTimerWindow(){
		// Window settings are built once per instance; later calls only reapply the saved
		// position.
		if (windowManager==null) {
			windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			layoutParams= new  WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			// With bottom gravity, y grows upward from the bottom edge, which is why drags
			// subtract the vertical delta.
			layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			// 以下都是有关浮动窗口显示的一些属性，具体的可以查看一下自己看一下文档
			// 背景透明
			layoutParams.format = PixelFormat.TRANSLUCENT;
			// 设置浮动窗口长宽
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.x = posX;
			layoutParams.y = posY;
			if (Build.VERSION.SDK_INT >= 26) {//8.0新特性
				layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
		} else {
			layoutParams.x=posX;
			layoutParams.y=posY;
		}

		// The timer view and its listeners are made once and reused by every countdown.
		if(timerView==null){
			timerView = LayoutInflater.from(context).inflate(R.layout.layout_time_picker, null);
			timeText = timerView.findViewById(R.id.tv_time);
			timerView.setOnTouchListener(new View.OnTouchListener() {
				private float downX;
				private float downY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getRawX();
						downY = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						// 窗口位置的改变
						int deltaX = (int) (event.getRawX() - downX);
						int deltaY = (int) (event.getRawY() - downY);
						// The anchor is reset after each move, so each event adds only the
						// distance since the previous one; e.g. from x 20, y 120, moving 10 px
						// right and 5 px down gives x 30, y 115.
						layoutParams.x = layoutParams.x + deltaX;
						layoutParams.y = layoutParams.y - deltaY;
						posX = layoutParams.x;
						posY = layoutParams.y;
						// 刷新窗口
						windowManager.updateViewLayout(timerView,
								layoutParams);
						// 记得更新上一位置
						downX = event.getRawX();
						downY = event.getRawY();
						break;

					default:
						break;
					}
					return false;
				}
			});
			closeButton = timerView.findViewById(R.id.image_close_time);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Detaches the view and cancels the countdown but keeps timer and savedHour,
					// so the next picker dialog offers the last chosen time.
					if(windowManager!=null){
						timerHidden =true;
						windowManager.removeView(timerView);
					}
					if (timer != null) {
						timer.cancel();
					}
				}
			});
		}
		

		final Dialog dialog = new Dialog(context,
				R.style.Custom_Progress);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		View view = LayoutInflater.from(context).inflate(
				R.layout.count_down_dialog, null);

		TextView start = view.findViewById(R.id.tv_dialog_start);
		TextView reset = view.findViewById(R.id.tv_dialog_reset);
		ImageView close = view.findViewById(R.id.image_close_dialog);
		final NumberPicker hour_picker = view.findViewById(R.id.hour_picker);
		final NumberPicker minute_picker = view.findViewById(R.id.minute_picker);
		final NumberPicker second_picker = view.findViewById(R.id.second_picker);
		setupPickers(hour_picker, minute_picker, second_picker);
		
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hour_picker.setValue(0);
				minute_picker.setValue(0);
				second_picker.setValue(0);
				// Clearing savedHour makes later dialogs open at zero even after a countdown has
				// run.
				savedHour = -1;
			}
		});

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCountDown(hour_picker, minute_picker, second_picker);
				dialog.dismiss();
			}
		});

		
		dialog.setContentView(view, lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		
	}
	
	private void startCountDown(NumberPicker hour_picker, NumberPicker minute_picker, NumberPicker second_picker){
		hour = hour_picker.getValue();
		minute = minute_picker.getValue();
		second = second_picker.getValue();
		if (hour == 0 && minute == 0 && second == 0) {
			ToastUtil.showToast(context,"请选择计时时间！");
		} else {
			// A running countdown is replaced: its view is detached if showing and the old timer
			// is canceled, before the view is attached again below.
			if (timer != null) {
				if(!timerHidden){
					windowManager.removeView(timerView);
				}
				timer.cancel();
			}
			windowManager.addView(timerView, layoutParams);
			savedHour = hour;
			savedMinute = minute;
			savedSecond = second;
			timerHidden = false;
			// Two seconds are added to the chosen time; e.g. 0:01:30 gives 90 × 1000 + 2000 =
			// 92000 ms, ticking each second, so the display reaches 00:00:00 and holds there until
			// onFinish replaces it.
			timer = new CountDownTimer((hour * 60 * 60 + minute * 60 + second) * 1000 + 1000 * 2, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					Log.e("Tag", minute + "CountDownTimer onTick" + second);
					// Under 11 seconds of the padded duration, about the last nine shown seconds,
					// the text turns red.
					if (millisUntilFinished < 11 * 1000) {
						timeText.setTextColor(Color.RED);
					} else {
						timeText.setTextColor(Color.BLACK);
					}

					// The value is shown before it is decremented, so the first tick shows the
					// full chosen time.
					timeText.setText(ProtocolUtil.formatTwoDigits(hour)
							+ ":" + ProtocolUtil.formatTwoDigits(minute)
							+ ":" + ProtocolUtil.formatTwoDigits(second));

					// Borrowing works down the units: 1:00:00 becomes 0:59:59, and 0:00:00 stays
					// put.
					if (second != 0) {
						second--;
					} else {
						if (minute != 0) {
							minute--;
							second = 59;
						} else {
							if (hour != 0) {
								hour--;
								minute = 59;
								second = 59;
							} else {
								second = 0;
							}
						}
					}
				}

				@Override
				public void onFinish() {
					timeText.setText("倒计时结束");
				}
			}.start();
		}
	}
	
	private void setupPickers(NumberPicker hour_picker, NumberPicker minute_picker, NumberPicker second_picker) {
		hour_picker.setFormatter(TimerDialog.this);
		minute_picker.setFormatter(TimerDialog.this);
		second_picker.setFormatter(TimerDialog.this);
		// Hour runs from 0 to 24 and minute and second from 0 to 60; a 60 counts as 60 in the
		// duration and is first shown as 60.
		hour_picker.setMaxValue(24);
		hour_picker.setMinValue(0);
		minute_picker.setMaxValue(60);
		minute_picker.setMinValue(0);
		second_picker.setMaxValue(60);
		second_picker.setMinValue(0);

		// A negative savedHour means nothing is saved or reset was pressed, so all pickers start
		// at zero.
		if (savedHour < 0) {
			hour_picker.setValue(0);
			second_picker.setValue(0);
			minute_picker.setValue(0);
		} else {
			hour_picker.setValue(savedHour);
			second_picker.setValue(savedSecond);
			minute_picker.setValue(savedMinute);
		}

		// Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
		// values are scrolled, not typed.
		hour_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minute_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		second_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public String format(int value) {
		
		String tmpStr = String.valueOf(value);
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}
	
	public void dismissTimer(){
		// Acts only when a countdown exists and its view is showing; a hidden one was already
		// canceled by the close button.
		if(timer!=null){
			if(!timerHidden){
				timer.cancel();
				timerHidden = true;
				windowManager.removeView(timerView);
			}
		}
	}
	
	public void showExitDialog(){
		//退出
		final Dialog dialog = new Dialog(context, R.style.Custom_Progress);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		View view = LayoutInflater.from(context).inflate( R.layout.exit_dialog, null);
		TextView title = view.findViewById(R.id.tv_dialog_title);
		title.setText("确定要退出签到？");
		TextView yes = view.findViewById(R.id.tv_dialog_yes);
		TextView no = view.findViewById(R.id.tv_dialog_no);
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The exit callback runs before the dialog closes; the no button only dismisses.
				callback.onExitConfirmed();
				dialog.dismiss();
			}
		});
		//继续签到
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view, lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
