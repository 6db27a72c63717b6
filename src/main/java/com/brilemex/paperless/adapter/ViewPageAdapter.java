/*
 * Pages through image files named imagePathPrefix followed by the page number counted from 1, one
 * file per ViewPager position. Inflated page views are kept in pageViews, and decoded bitmaps are
 * kept in the shared LruCache under the position as a string key. instantiateItem puts any cached
 * bitmap into currentBitmap; bindPage then either shows it at once or starts a PageLoadTask, which
 * decodes the page on a worker thread and then, on the UI thread, sets the bitmap and attaches a
 * PhotoViewAttacher. notifyDataSetChanged marks the activity's current page as pending, so that
 * page is rebound, and destroyItem keeps its cache entry and view. Zoom clicks and outside taps
 * are reported on the EventBus.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.activity.ImageBrowseActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPageAdapter extends PagerAdapter{
	 /**
	  * The page number is appended as text: for a prefix P, position 0 reads file P1 and position
	  * 4 reads P5.
	  */
	 public  String imagePathPrefix;
	    private int pageCount;
	    /**
	     * Page views by position. A view found here is re-added instead of being inflated again,
	     * until destroyItem removes it.
	     */
	    private SparseArray<View> pageViews;
	    /**
	     * instantiateItem sets this from the cache just before bindPage reads it. Null means the
	     * page still has to be decoded.
	     */
	    public Bitmap currentBitmap;
	    private ViewGroup pageContainer;
	    private PhotoView currentPhotoView;
	    private ImageView currentImageView;
	    /**
	     * Position of the page to rebind after notifyDataSetChanged, or -1 when no page is
	     * pending.
	     */
	    private int pendingPosition = -1;
	    Intent intent = new Intent();
	    /**
	     * Last display matrix captured by captureMatrix. It is replaced only when both scale
	     * values are non-zero.
	     */
	    private Matrix savedMatrix = new Matrix();
	    Context context;
	    /**
	     * Only the first PhotoViewAttacher created by this adapter gets true as its third
	     * argument. Every later one gets false.
	     */
	    private boolean firstLoad = true;
	    private int reqWidth;
	    private int reqHeight;
		private LruCache<String, Bitmap> bitmapCache;
		private String imageKey;
	    
	    public ViewPageAdapter(Context context, LruCache<String, Bitmap> bitmapCache, String imagePathPrefix, 
	    		int reqWidth, int reqHeight, int pageCount,  String imageKey) {
	        this.imagePathPrefix = imagePathPrefix;
	        this.pageCount = pageCount;
	        this.context = context;
	        this.reqWidth = reqWidth;
	        this.reqHeight = reqHeight;
	        this.bitmapCache = bitmapCache;
	        this.imageKey = imageKey;
	        pageViews = new SparseArray<View>();
	    }


	    @Override
	    public int getCount() {
	        return pageCount;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object o) {
	        return view == o;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	        // Any page other than the pending one loses both its cached bitmap and its view, so it
	        // is decoded and inflated again when it comes back. The pending page keeps both.
	        if(pendingPosition != position){
	        	Log.e("TAG", "清除无用资源" + position);
	        	bitmapCache.remove(String.valueOf(position));
				pageViews.remove(position); 
	        }else{
	        	Log.e("TAG", "页数=" + position);
	        }
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        Log.e("Tag", pendingPosition + "适配器数据刷新！"+position);
	        // Only the first container passed in is remembered.
	        if (pageContainer == null)
	        	pageContainer = container;
	        View view = pageViews.get(position);
	        // The lookup happens before the view check, so bindPage sees this page's cached
	        // bitmap, or null, on both paths below.
	        currentBitmap = getCachedBitmap(String.valueOf(position));
	        if (view == null) {
	            view = LayoutInflater.from(context).inflate(R.layout.vp_item_image, null);
	            PhotoView pagePhotoView = view.findViewById(R.id.image);
	            currentImageView = view.findViewById(R.id.image_show);
	            pagePhotoView.pagePosition = position;
	            bindPage(position, pagePhotoView, currentImageView);
	            pageViews.put(position, view);
	        } else {
	            currentPhotoView = view.findViewById(R.id.image);
	            currentImageView = view.findViewById(R.id.image_show);
	            // A reused view is rebound only when it is the pending page, and the marker is
	            // then cleared. Any other reused view is re-added with the bitmap it already
	            // shows.
	            if (pendingPosition == position && currentPhotoView != null) {
	            	bindPage(position, currentPhotoView, currentImageView);
	                pendingPosition = -1;
	            }
	        }
	        // The page view is tagged with its position.
	        view.setTag(position);
	        container.addView(view);
	        return view;
	    }

	    /**
	     * Runs on the PageLoadTask worker thread. It
	     * decodes at full size (inSampleSize 1) in RGB_565, two bytes per pixel. A result is
	     * cached only when decoding succeeds.
	     */
	    private Bitmap decodePage(int position) {
			// 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds pass only fills the options' size fields. Those sizes are not used,
			// because inSampleSize is fixed at 1. For example, a 1000x1500 page then takes
			// 1000*1500*2 = 3,000,000 bytes.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePathPrefix + (position + 1), options);
			options.inSampleSize = 1;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			String pathName = imagePathPrefix+ (position+1);
			FileInputStream is = null;
			try {
				is = new FileInputStream(pathName);
			} catch (FileNotFoundException e) {
			}
				// If the file could not be opened, is stays null and no bitmap is cached. A local, since
				// instantiateItem resets the shared currentBitmap on the UI thread meanwhile.
				Bitmap currentBitmap = BitmapFactory.decodeStream(is, null, options);
			// The stream is closed after decoding, and any error while closing is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			// cacheBitmap leaves an existing entry for this key in place.
			if (currentBitmap != null) {
				Log.e("tg", currentBitmap.getHeight()+"setDensity"+currentBitmap.getHeight());
				cacheBitmap(String.valueOf(position), currentBitmap);
			}
			return currentBitmap;
		}

	    @Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	        super.setPrimaryItem(container, position, object);
	    }

	    public void refreshNextPage(int nextPage){
	    	ImageView imageView = null;
	    	if(pageViews.get(nextPage) != null){
	    		imageView = pageViews.get(nextPage).findViewById(R.id.image);
	    	}
	    	if(imageView != null){
		    	imageView.postInvalidate();
		    	// ImageBrowseActivity.syncingValue decides whether the "refreshNextMatrix" event
		    	// is posted after the page is invalidated. The event is posted only when the
		    	// page's view exists.
		    	if(ImageBrowseActivity.syncingValue){
		    		EventBus.getDefault().post("", "refreshNextMatrix");
		    	}
	    	}
	    }
	    
	    public void refreshPageMatrix(int position){
	    	ImageView imageView = null;
	    	if(pageViews.get(position) != null){
	    		imageView = pageViews.get(position).findViewById(R.id.image);
	    	}
	    	if(imageView != null){
	    		 // Copies the attacher's current display matrix into savedMatrix, which is then
	    		 // applied to this page's image.
	    		 captureMatrix();
	    		imageView.setImageMatrix(savedMatrix); 
		    	imageView.postInvalidate();
	    	}
	    }

	    private void captureMatrix() {
			// Matrix.getValues fills the first nine entries, so the tenth is left at 0.
			float[] values = new float[10];
			PhotoViewAttacher.getDisplayMatrix().getValues(values);
			Log.e("tag", "1scale==" + values[Matrix.MSCALE_X]);
			
			// Negative translations are clamped to 0. For example, a translation of (-120, 40)
			// becomes (0, 40).
			if (values[Matrix.MTRANS_X] < 0) {
				values[Matrix.MTRANS_X] = 0;
			}
			if (values[Matrix.MTRANS_Y] < 0) {
				values[Matrix.MTRANS_Y] = 0;
			}

			// If either scale is zero, the previous savedMatrix is kept unchanged.
			if (values[Matrix.MSCALE_X] != 0 && values[Matrix.MSCALE_Y] != 0) {
				savedMatrix.setValues(values);
			}
	}


		@Override
	    public void notifyDataSetChanged() {
	        // The context is cast, so it must be an ImageBrowseActivity. Its currentPage is marked
	        // pending before the pager re-instantiates its pages.
	        pendingPosition = ((ImageBrowseActivity) context).currentPage;
	        super.notifyDataSetChanged();
	    }
		    
			public  void bindPage(int position, ImageView imageView,final ImageView  imageViewShow){
				Log.e("tag", bitmapCache.evictionCount() +"bitmap缓存" + bitmapCache.putCount());
				// This reads the shared field rather than looking up the position, so the caller
				// must set currentBitmap for this position first, as instantiateItem does.
				if(currentBitmap!= null){
					Log.e("tag", "bitmap已缓存"+position);
					imageView.setImageBitmap(currentBitmap);
				}else{
					// With no cached bitmap, the page is decoded in the background and shown later
					// by onPostExecute.
					new PageLoadTask(imageView,imageViewShow).execute(new Integer[]{position});
				}
			}
			
			public void cacheBitmap(final String key, final Bitmap bitmap) {
				// The bitmap is stored only when the key is absent, so the first bitmap cached for
				// a position wins.
				if (getCachedBitmap(key) == null) {
					Log.e("tag", key+"key==" + bitmapCache.size());
					bitmapCache.put(key, bitmap);
				}
			}
			
			public Bitmap getCachedBitmap(final String key) {
				return bitmapCache.get(key);
			}
			
		    class PageLoadTask extends AsyncTask{

				/**
				 * The image views are held weakly, so a running task does not keep the page's
				 * views alive after the page is dropped.
				 */
				private final WeakReference imageViewRef;
				private WeakReference imageViewShow;
				private int pendingLoads = 0;

				@Override
				protected Object doInBackground(Object... params) {
				
					// params is the one-element array from bindPage, and its only element is the
					// page position.
					return loadBitmap((Integer[])params);
				}
					
				@Override
				protected void onPostExecute(Object bitmap) {
					// onPostExecute runs on the UI thread. A null result from a failed decode
					// leaves the view untouched.
					showBitmap((Bitmap)bitmap);

				}
				public  PageLoadTask(ImageView imageView,ImageView imageViewShow){
					imageViewRef = new WeakReference<ImageView>(imageView);
					this.imageViewShow = new WeakReference<ImageView>(imageViewShow);
				}
				
				 protected synchronized Bitmap loadBitmap(Integer... params) {
							int pageNumber = params[0];
					       return decodePage(pageNumber);
				       
				    }
				 
				 protected synchronized void  showBitmap(final Bitmap bitmap ){
				        
				        if(imageViewRef != null && bitmap != null){
				            final ImageView imageView = (ImageView) imageViewRef.get();
				            Log.e("tag", "imageView" +(imageView == null));
				            if(imageView != null ){
				                imageView.setImageBitmap(bitmap);
				                final PhotoViewAttacher  attacher;
				                if(firstLoad){
				                	attacher = new PhotoViewAttacher(imageView, context, firstLoad, false, 0, imageKey);
				                	firstLoad = false;
				                }else{
					                attacher = new PhotoViewAttacher(imageView, context, false, false, 0, imageKey);
				                }
				                // The attacher is updated after the new bitmap has been set on the
				                // view.
				                attacher.update();
				                attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

									@Override
									public void onPhotoTap(View view, float x, float y) {
										if(bitmap == null){
											Log.e("TAG", "bitmap为空！");
										}
										Log.e("TAG", "bitmap不为空！");
									}

									@Override
									public void onOutsidePhotoTap() {
										// Taps outside the photo are reported as
										// "showCanvasTools".
										EventBus.getDefault().post("", "showCanvasTools");
									}
				                });
				                // Clicks on the image_show view cycle the zoom level of this
				                // page's attacher.
				                if(imageViewShow!=null){

				                	((ImageView) imageViewShow.get()).setOnClickListener(new View.OnClickListener() {
												
												@Override
												public void onClick(View arg0) {
													try {
													 float scale = attacher.getScale();
													 // The cycle goes below medium to medium, then medium
													 // up to just under maximum to maximum, then anything
													 // higher back to minimum. With a minimum of 1, a
													 // medium of 2 and a maximum of 3, the scale steps
													 // 1.5 to 2, then 2 to 3, then 3 to 1.
													 if (scale < attacher.getMediumScale()) {
														 attacher.setScale(attacher.getMediumScale(), 0, 0, true);
													 } else if (scale >= attacher.getMediumScale()
														 && scale < attacher.getMaximumScale()) {
														 attacher.setScale(attacher.getMaximumScale(), 0, 0, true);
													 } else {
														 attacher.setScale(attacher.getMinimumScale(), 0, 0, true);
													 }
													} catch (ArrayIndexOutOfBoundsException e) {
										}finally{
											// The finally block posts "refreshMatrix" even when
											// setScale throws an ArrayIndexOutOfBoundsException,
											// which is swallowed.
											Log.e("tag", "scale=="+attacher.getScale());
											EventBus.getDefault().post("", "refreshMatrix");
										}
											
									}
								});
				                }
				            }
				            
				        }
				    }
			}  

}
