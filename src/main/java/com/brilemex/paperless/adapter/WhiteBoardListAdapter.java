/*
 * Lists saved whiteboards, each row showing the board's name and a thumbnail decoded from the
 * board's file path. Thumbnails are decoded on the calling thread during every bind, subsampled
 * toward 60x60 and not cached. Tapping the name posts the board's path on the EventBus tag
 * "openLastCanvas".
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.model.WhiteBoard;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.simple.eventbus.EventBus;

public class WhiteBoardListAdapter extends RecyclerView.Adapter{
	private Context context;
	private List<WhiteBoard> boards;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((BoardViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return  createHolder(parent,viewType);
	}

	public WhiteBoardListAdapter(Context context, List<WhiteBoard> data){
		this.context = context;
		this.boards = data;
	}

	public BoardViewHolder createHolder(ViewGroup parent, int viewType) {

		// The row is inflated without a parent, so the layout's root size attributes are not
		// applied from a parent.
		View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_board_item,null);
		return new BoardViewHolder(view);
	}

	public void bindHolder(BoardViewHolder holder, final int position) {
		holder.nameView.setText(this.boards.get(position).name);
		holder.nameView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The position is captured when the row is bound, and it picks the board whose
				// path is posted.
				EventBus.getDefault().post(boards.get(position).path, "openLastCanvas");
			}
		});
		// The thumbnail is decoded again on every bind.
		holder.thumbView.setImageBitmap(loadThumbnail(boards.get(position).path));
	}

	@Override
	public int getItemCount() {
		return boards.size();
	}

	class BoardViewHolder extends RecyclerView.ViewHolder{
		TextView  nameView;
		ImageView thumbView;
		public BoardViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tv_white_item);
			thumbView = itemView.findViewById(R.id.img_white_board);
		}
	}
	
	private Bitmap loadThumbnail(String path){
		final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds-only decode supplies the image size used to pick the sample size before the
        // real decode.
        options.inSampleSize = computeSampleSize(options.outHeight, options.outWidth, 60, 60);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
		}
		Bitmap thumbnail = BitmapFactory.decodeStream(is, null, options);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return thumbnail;
	}
	
	/**
	 * Uses the smaller of the two rounded ratios, so the image's shorter side ends up near 60
	 * pixels. For example, an 800-high by 1200-wide image gives round(800/60) = 13 and
	 * round(1200/60) = 20, so the sample size is 13, about 61x92. An image within 60x60 keeps a
	 * sample size of 1.
	 */
	private int computeSampleSize(int height, int width, int reqWidth, int reqHeight){
		int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
          int heightRatio = Math.round((float) height / (float) reqHeight);
          int widthRatio = Math.round((float) width / (float) reqWidth);
          inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
	}
}
