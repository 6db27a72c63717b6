/*
 * Plays one video with LibVLC in a SurfaceView and, depending on the "type" intent extra, either
 * broadcasts seek, play/pause and stop actions on the EventBus "sendServerData" tag or applies the
 * ones that arrive through the "playControl" and "closeVideoActivity" subscriptions. onCreate
 * builds the LibVLC instance, player, listeners and media in one pass and starts playback.
 * detachPlayer, called from onPause and onStop, unhooks the views and listeners; attachPlayer,
 * called from onResume, hooks them back. Layout changes on the frame post updateVideoLayout, which
 * refreshes duration and sizes the surface. The shared duration field gates every seek path, which
 * does nothing while it is 0.
 */
package com.brilemex.paperless.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.util.FormatUtil;
import com.brilemex.paperless.util.ProtocolUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VideoPlayerActivity extends BaseActivity implements IVLCVout.OnNewVideoLayoutListener {
	private SurfaceView surfaceView;

	private FrameLayout videoFrameLayout;

	private LinearLayout controlLayout;
	private ImageView stopButton;
	private ImageView playButton;
	private TextView tvCurrentTime;
	private TextView tvTotalTime;

	private SeekBar seekBarTime;
	/**
	 * Player length in milliseconds, as used by setTime and the seek bar max; 0 means not yet
	 * known.
	 */
	private long duration = 0;

	private IVLCVout vout;
	private LibVLC vlc;
	private MediaPlayer mediaPlayer;
	private View.OnLayoutChangeListener layoutChangeListener = null;
	private IVLCVout.Callback voutCallback;
	private MediaPlayer.EventListener mediaEventListener;
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	/**
	 * Read in three places: 2 hides the control bar, 1 makes every local action post a message,
	 * and playControl skips play/pause messages when it is 1.
	 */
	private int playType = 0;// 0为本地播放、1为发送端、2为接收端

	private String sendId;


	private final Handler handler = new Handler();
	/**
	 * updateVideoLayout chooses its branch on whether layoutWidth times layoutHeight is 0, and
	 * divides by the video fields in the other branch.
	 */
	private int layoutHeight = 0;
	private int layoutWidth = 0;
	private int videoHeight = 0;
	private int videoWidth = 0;

	/**
	 * Static, so every instance shares it; it picks the case in both updateVideoLayout and
	 * applyAspectRatio.
	 */
	private static int scaleMode = 0;
	private int sarNum = 0;// SampleAspectRatio
	private int sarDen = 0;// SampleAspectRatio

	@Override
	protected int getLayoutId() {
		return R.layout.activity_vlc_player;
	}

	@Override
	protected void initViews() {

		tvCurrentTime = findViewById(R.id.tvCurrentTime);
		tvTotalTime = findViewById(R.id.tvTotalTime);
		playButton = findViewById(R.id.imgPlay);
		surfaceView = findViewById(R.id.surfaceView);
		seekBarTime = findViewById(R.id.seekBarTime);

		controlLayout = findViewById(R.id.linear_control);
		stopButton = findViewById(R.id.img_stop_play);
		videoFrameLayout = findViewById(R.id.frame_layout_view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			sendId = App.loadUuid();
			EventBus.getDefault().register(this);

			Intent intent = getIntent();
			if (intent != null) {
				// Missing extra defaults to 0, local playback.
				playType = intent.getIntExtra("type", 0);
				if(playType == 2){
					controlLayout.setVisibility(View.GONE);
				}

				SurfaceHolder holder = surfaceView.getHolder();

				seekBarListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						try {
							//fromUser为true的话，则代表为用户交互操作
							if (VideoPlayerActivity.this.mediaPlayer.isSeekable() && duration !=0) {
								// The seek bar max is duration cast to int, so the clamp only
								// matters if the two disagree.
								if (progress > duration)
									progress = (int) duration;
								// setProgress from the event listener also fires this callback
								// with fromUser false, so only real drags seek; without this check
								// each position update would seek the player to where it already
								// is.
								if (fromUser) {
									VideoPlayerActivity.this.mediaPlayer.setTime(progress);
									tvCurrentTime.setText(FormatUtil.formatDuration(progress));
								}
							}
						} catch (Exception e) {
							Log.d("vlc-time", e.toString());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarTime) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarTime) {
						//拖动进度条时，通知同步接收端播放进度
						if(playType == 1 && mediaPlayer.isSeekable() && duration !=0){
							JSONObject object = new JSONObject();
							try {
								object.put("type", "4");
								object.put("fileId", "");
								object.put("sendId", sendId);
								if (seekBarTime.getProgress()> duration){
									object.put("progress", duration);
									EventBus.getDefault().post(ProtocolUtil.format1014(object), "sendServerData");
								}else {
									object.put("progress", seekBarTime.getProgress());
									EventBus.getDefault().post(ProtocolUtil.format1014(object), "sendServerData");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				};
				seekBarTime.setOnSeekBarChangeListener(seekBarListener);

				stopButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//发送停止数据给接收端，关闭播放界面
						if(mediaPlayer.isPlaying()){
							mediaPlayer.pause();
						}
						if(playType == 1){
							JSONObject object = new JSONObject();
							try {
								object.put("type", "6");
								object.put("fileId", "");
								object.put("sendId", sendId);
								EventBus.getDefault().post(ProtocolUtil.format1014(object), "sendServerData");
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						finish();
					}
				});

				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject object = new JSONObject();
						try {
							object.put("type", "5");
							object.put("fileId", "");
							object.put("sendId", sendId);
							//发送端发送播放控制数据给接收端
							if (mediaPlayer.isPlaying()) {
								object.put("controlType", "pause");
								//发送端发送暂停数据给接收端
								if (playType == 1) {
									EventBus.getDefault().post(ProtocolUtil.format1014(object), "sendServerData");
								}
								mediaPlayer.pause();
								playButton.setImageResource(R.mipmap.play_pressed);
							} else {
								object.put("controlType", "play");
								//发送端发送播放数据给接收端
								if (playType == 1) {
									EventBus.getDefault().post(ProtocolUtil.format1014(object), "sendServerData");
								}
								mediaPlayer.play();
								playButton.setImageResource(R.mipmap.pause_normal);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				ArrayList<String> options = new ArrayList<>();
				// "-vvv" turns on verbose LibVLC logging.
				options.add("-vvv");
				vlc = new LibVLC(this, options);
				holder.setKeepScreenOn(true);
				mediaPlayer = new MediaPlayer(vlc);

				vout = mediaPlayer.getVLCVout();

				voutCallback = new IVLCVout.Callback() {
					@Override
					public void onSurfacesCreated(IVLCVout vlcVout) {

					}

					@Override
					public void onSurfacesDestroyed(IVLCVout vlcVout) {

					}
				};
				vout.addCallback(voutCallback);

				// The surface is attached before any media is set, so the first decoded frames
				// already have a view to draw on.
				vout.setVideoView(surfaceView);

				vout.attachViews();

				Media media;
				// "Local" passes the VideoUrl extra as a path; any other value parses it as a URI.
				if (intent.getStringExtra("VideoType").equals("Local")) {
					media = new Media(vlc, intent.getStringExtra("VideoUrl"));
				} else {
					media = new Media(vlc, Uri.parse(intent.getStringExtra("VideoUrl")));
				}

				this.mediaPlayer.setMedia(media);
				media.release();
				mediaEventListener = new MediaPlayer.EventListener() {

					@Override
					public void onEvent(MediaPlayer.Event vlcEvent) {
						handleEvent(vlcEvent);
					}

					public void handleEvent(MediaPlayer.Event event) {
						try {
							// The length event is one of two places that set duration; the other
							// is updateVideoLayout.
							if (event.type == MediaPlayer.Event.LengthChanged) {
								duration = event.getLengthChanged();
								seekBarTime.setMax((int) duration);
								tvTotalTime.setText(FormatUtil.formatDuration((int) duration));
							}
							// A time of 0 is ignored, except on the end event. Updates are shown
							// only once duration is known and while the time is within it.
							if (event.getTimeChanged() != 0 || event.type == MediaPlayer.Event.EndReached) {
								if (duration != 0 && event.getTimeChanged() <= duration) {
									seekBarTime.setProgress((int) event.getTimeChanged());
									tvCurrentTime.setText(FormatUtil.formatDuration((int) event.getTimeChanged()));

									// At the end the position and seek bar reset to 0, the icon
									// shows play again, and the screen closes.
									if (mediaPlayer.getPlayerState() == Media.State.Ended) {
										seekBarTime.setProgress(0);
										mediaPlayer.setTime(0);
										tvTotalTime.setText(FormatUtil.formatDuration((int) duration));
										mediaPlayer.stop();
										playButton.setImageResource(R.mipmap.play_pressed);
										finish();
									}
								}
							}
						} catch (Exception e) {
							Log.d("vlc-event", e.toString());
						}
					}
				};
				this.mediaPlayer.setEventListener(mediaEventListener);

				this.mediaPlayer.play();

				// Built only once, so repeated calls add the same listener instance rather than a
				// new one.
				if (layoutChangeListener == null) {
					layoutChangeListener = new View.OnLayoutChangeListener() {
						private final Runnable updateRunnable = new Runnable() {
							@Override
							public void run() {
								updateVideoLayout();
							}
						};

						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Only a real bounds change triggers a resize; removing the pending
							// runnable before posting folds a burst of layout passes into a single
							// updateVideoLayout run.
							if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
								handler.removeCallbacks(updateRunnable);
								handler.post(updateRunnable);
							}
						}
					};
				}
				videoFrameLayout.addOnLayoutChangeListener(layoutChangeListener);
			}
		}catch (Exception e){
			Log.d("VideoPlayer", e.toString());
		}

	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// The listener is removed before teardown so a late layout pass cannot post
			// updateVideoLayout against a released player.
			if (layoutChangeListener != null) {
				videoFrameLayout.removeOnLayoutChangeListener(layoutChangeListener);
				layoutChangeListener = null;
			}

			// Release order: unregister from the bus, detach views and listeners, release the
			// player, then the LibVLC instance it was created from.
			EventBus.getDefault().unregister(this);
			detachPlayer();
			this.mediaPlayer.release();
			vlc.release();
		} catch (Exception e) {
			Log.d("vlc-destroy", e.toString());
		}
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
			detachPlayer();

		} catch (Exception e) {
			Log.d("vlc-stop", e.toString());
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
			detachPlayer();
		} catch (Exception e) {
			Log.d("vlc-pause", e.toString());
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			attachPlayer();
		} catch (Exception e) {
			Log.d("vlc-resume", e.toString());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
		} catch (Exception e) {
			Log.d("vlc-newintent", e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
			finish();
		} catch (Exception e) {
			Log.d("vlc-back", e.toString());
		}
	}

	/**
	 * 关闭播放界面
	 */
	@Subscriber(tag = "closeVideoActivity", mode = ThreadMode.ASYNC)
	public void closeVideoActivity(String jsonData) {
		// The payload is ignored; any post on this tag closes the screen.
		finish();
	}

	/**
	 * 播放控制及播放进度同步更新
	 *
	 * @param jsonData 控制数据
	 */
	@Subscriber(tag = "playControl", mode = ThreadMode.MAIN)
	public void playControl(String jsonData) {
		try {
			Log.e("tag", "playControl jsonData=" + jsonData);
			JSONObject jsonObject = new JSONObject(jsonData);
			//接收端控制视频播放、暂停
			if (jsonObject.getString("type").equals("5") && playType != 1) {
				if (mediaPlayer != null) {
					if (jsonObject.getString("controlType").equals("pause")) {
						mediaPlayer.pause();
					} else {
						mediaPlayer.play();
					}
				}
			} else{
				int progress = jsonObject.getInt("progress");

				//同步播放进度
				if (mediaPlayer.isSeekable() && duration != 0) {
					if (progress > duration)
						progress = (int) duration;
					mediaPlayer.setTime(progress);
					tvCurrentTime.setText(FormatUtil.formatDuration(progress));

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	private void updateVideoLayout() {
		Log.e("tag", mediaPlayer.getLength() + "media player ");
		int width = getWindow().getDecorView().getWidth();
		int height = getWindow().getDecorView().getHeight();
		// The decor view has no size before its first layout; returning here leaves the next
		// layout change to retry.
		if (width * height == 0)
		{
			return;
		}
		// Hands LibVLC the full decor size, which its own scale and aspect settings work within.
		mediaPlayer.getVLCVout().setWindowSize(width, height);

		// Duration also comes with the player's length event. Seeking and sync stay disabled until
		// one of them gives a non-zero length.
		duration = mediaPlayer.getLength();
		seekBarTime.setMax((int) duration);
		tvTotalTime.setText(FormatUtil.formatDuration((int) duration));

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		// When no layout size is set, surface and frame fill the parent and the scaling is left to
		// LibVLC through applyAspectRatio.
		if ((this.layoutWidth * this.layoutHeight) == 0) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			surfaceView.setLayoutParams(lp);
			ViewGroup.LayoutParams flp = videoFrameLayout.getLayoutParams();
			flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoFrameLayout.setLayoutParams(flp);
			applyAspectRatio(width, height);
		} else {

			if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				mediaPlayer.setAspectRatio(null);
				mediaPlayer.setScale(0);
			}

			double dw = width, dh = height;
			boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// Swaps the sides when the decor shape disagrees with the reported orientation, so dw
			// is always the width along the current orientation.
			if (width > height && isPortrait || width < height && !isPortrait) {
				dw = height;
				dh = width;
			}

			double ar, vw;

			// Equal sample numbers mean square pixels; otherwise the width is stretched, e.g. 720
			// wide with SAR 32:27 gives vw 853.3.
			if (sarDen == sarNum) {
				/* No indication about the density, assuming 1:1 */
				vw = this.videoWidth;
				ar = (double)this.videoWidth / (double)this.videoHeight;
			} else {
				/* Use the specified aspect ratio */
				vw = this.videoWidth * (double)sarNum / sarDen;
				ar = vw / this.videoHeight;
			}

			/* Compute the display aspect ratio */
			double displayRatio = dw / dh;

			// Case 0 fits the video inside the display: for a 1920x1080 display (ratio 1.778) and
			// a 4:3 video (ar 1.333), displayRatio is larger, so dw becomes 1080 × 1.333 = 1440,
			// giving a 1440x1080 frame with side bars. Case 1 does the opposite and crops to fill.
			switch (this.scaleMode) {
				case 0:
					if (displayRatio < ar)
						/* horizontal */
						dh = dw / ar;
					else
						/* vertical */
						dw = dh * ar;
					break;
				case 1:
					if (displayRatio < ar)
						/* vertical */
						dw = dh * ar;
					else
						/* horizontal */
						dh = dw / ar;
					break;
				case 2:
					/* 1:1 */
					break;
				case 3:
					/* 16:9 */
					double tempRatio = 16.0 / 9.0;
					if (displayRatio < tempRatio)
						/* horizontal */
						dh = dw / tempRatio;
					else
						/* vertical */
						dw = dh * tempRatio;
					break;
				case 4:
					/* 4:3 */
					tempRatio = 4.0 / 3.0;
					if (displayRatio < tempRatio)
						/* horizontal */
						dh = dw / tempRatio;
					else
						/* vertical */
						dw = dh * tempRatio;
					break;
				case 5:
					dh = this.videoHeight;
					dw = vw;
			}

			// Surface size is the fitted size scaled by layout-to-video size, rounded up, while
			// the frame below is rounded down, so the surface is never smaller than the frame that
			// clips it.
			lp.width  = (int) Math.ceil(dw * this.layoutWidth / this.videoWidth);
			lp.height = (int) Math.ceil(dh * this.layoutHeight / this.videoHeight);
			surfaceView.setLayoutParams(lp);

			ViewGroup.LayoutParams flp = videoFrameLayout.getLayoutParams();
			flp.width = (int) Math.floor(dw);
			flp.height = (int) Math.floor(dh);
			videoFrameLayout.setLayoutParams(flp);

			surfaceView.invalidate();
		}
	}

	/**
	 * Sets LibVLC's own scale and aspect ratio from scaleMode, where scale 0 means fit to the
	 * window and null means the source ratio.
	 */
	private void applyAspectRatio(int outersize_width, int outersize_height) {
		switch (this.scaleMode) {
			case 0:
				mediaPlayer.setAspectRatio(null);
				mediaPlayer.setScale(0);
				break;
			case 1:
			case 2: {
				Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
				if (vtrack != null) {
					boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
							|| vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
					if (this.scaleMode == 1) {
						// Rotated tracks report width and height swapped, so they are exchanged
						// before comparing ratios.
						int vw = videoSwapped ? vtrack.height : vtrack.width;
						int vh = videoSwapped ? vtrack.width : vtrack.height;

						if (vtrack.sarNum != vtrack.sarDen)
							vw = vtrack.sarNum * vw / vtrack.sarDen;

						// 按比例缩放视频以填满窗口
						float scale = (float) outersize_width / outersize_height >= (float) vw / vh
								? (float) outersize_width / vw
								: (float) outersize_height / vh;
						mediaPlayer.setScale(scale);
						mediaPlayer.setAspectRatio(null);
						break;
					}
					mediaPlayer.setScale(0);
					// Mode 2 forces the window's own ratio, so the picture is stretched to fill
					// it, with the sides swapped for rotated tracks.
					mediaPlayer.setAspectRatio(!videoSwapped
							? outersize_width + ":" + outersize_height
							: outersize_height + ":" + outersize_width);
				}
				break;
			}
			case 3:
				mediaPlayer.setAspectRatio("16:9");
				mediaPlayer.setScale(0);
				break;
			case 4:
				mediaPlayer.setAspectRatio("4:3");
				mediaPlayer.setScale(0);
				break;
			case 5:
				mediaPlayer.setAspectRatio(null);
				// Scale 1 shows the video at its native pixel size.
				mediaPlayer.setScale(1);
				break;
			default:
				break;
		}
	}

	@Override
	public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
	}

	/**
	 * Pauses and shows the play icon first, then drops the views and every listener, so no seek or
	 * player event reaches the UI while the screen is in the background.
	 */
	private void detachPlayer()
	{
		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			playButton.setImageResource(R.mipmap.play_pressed);
		}
		vout.detachViews();
		seekBarTime.setOnSeekBarChangeListener(null);
		vout.removeCallback(voutCallback);
		mediaPlayer.setEventListener(null);
	}

	/**
	 * Mirrors detachPlayer in reverse, restoring the same listener instances created in onCreate;
	 * playback is not restarted, so a paused video stays paused.
	 */
	private void attachPlayer()
	{
		vout.setVideoView(surfaceView);
		vout.attachViews();
		seekBarTime.setOnSeekBarChangeListener(seekBarListener);
		vout.addCallback(voutCallback);
		mediaPlayer.setEventListener(mediaEventListener);
	}
}
