/*
 * Shows page images for a ViewPager from files named basePath followed by the one-based page
 * number. instantiateItem reuses a cached page view or inflates one, and showPage either sets a
 * bitmap taken from the shared LruCache or starts an ImageDecodeTask. That task decodes a
 * downsampled copy off the UI thread, caches it and sets it on the view. notifyDataSetChanged
 * copies currentPage from the hosting ImageBrowseActivity, so the context must be one; that page
 * keeps its view and bitmap when destroyed and is redrawn once when next instantiated.
 */
package com.brilemex.paperless.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.SyncPhotoView;
import uk.co.senab.photoview.SyncPhotoViewAttacher;

public class SyncViewPageAdapter extends PagerAdapter {

    public String basePath;
    /**
     * Handed from instantiateItem to showPage: it is set from the cache just before showPage reads
     * it, and decodeBitmap also overwrites it on the decode thread.
     */
    public Bitmap currentBitmap;
    /**
     * Inflated page views by position; destroyItem keeps only the current page's entry.
     */
    private SparseArray<View> viewCache;
    /**
     * Keyed by the zero-based page index as a string, so page 0 is stored under "0" although its
     * file is basePath + "1".
     */
    private LruCache<String, Bitmap> bitmapCache;
    private int pageCount = 0;
    private int reqWidth;
    private int reqHeight;
    Context context;
    private SyncPhotoView currentImageView;
    /**
     * Copied from ImageBrowseActivity in notifyDataSetChanged, and set to -1 once that page has
     * been redrawn.
     */
    private int currentPage;
    /**
     * Created once, for the first image decoded by any task, and then kept.
     */
    SyncPhotoViewAttacher attacher;
    private ViewGroup container;

    public SyncViewPageAdapter(Context context, LruCache<String, Bitmap> bitmapCache, String basePath,
            int reqWidth, int reqHeight, int pageCount) {
        this.context = context;
        this.bitmapCache = bitmapCache;
        this.basePath = basePath;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.pageCount = pageCount;
        viewCache = new SparseArray<View>();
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
        // The current page keeps its cached bitmap and view so it can be shown again without
        // decoding; any other page gives up both.
        if (currentPage != position) {
            bitmapCache.remove(String.valueOf(position));
            viewCache.remove(position);
        } else {
            Log.e("TAG", "页数=" + position);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Read before the base call, so the new page is already set when the pager queries its
        // items again.
        currentPage = ((ImageBrowseActivity) context).currentPage;
        super.notifyDataSetChanged();
    }

    private Bitmap decodeBitmap(int page) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true; // 读取尺寸值
        // The first pass reads only the image size into outWidth and outHeight, without allocating
        // pixels.
        BitmapFactory.decodeFile(basePath + (page + 1), opt);
        // 计算缩放后的图像尺寸
        opt.inSampleSize = calculateInSampleSize(opt.outHeight, opt.outWidth, reqWidth, reqHeight);
        // 设置为可读取实际像素值
        opt.inJustDecodeBounds = false;
        // 设置图像解码配置，以降初始化内存
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // 新图像位图
        FileInputStream fileInputStream = null;
        String pagePath = basePath + (page + 1);
        try {
            fileInputStream = new FileInputStream(pagePath);
        } catch (FileNotFoundException e) {
        }
        // A missing file is swallowed above and leaves the stream null. Only a non-null result is
        // cached, and the bitmap is returned either way.
        currentBitmap = BitmapFactory.decodeStream(fileInputStream, null, opt);
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
        if (currentBitmap != null) {
            cacheBitmap(String.valueOf(page), currentBitmap);
        }
        return currentBitmap;
    }

    public void cacheBitmap(String index, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key; a later bitmap for the same page does not
        // replace it.
        Log.e("tag", (getCachedBitmap(index) == null) + "缓存Bitmap" + index);
        if (getCachedBitmap(index) == null) {
            bitmapCache.put(index, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String index) {
        return bitmapCache.get(index);
    }

    /**
     * Returns 1 when the image fits the requested box; otherwise it returns the smaller rounded
     * ratio. For example, height 2000 and width 1200 against reqHeight 800 and reqWidth 600 give
     * round(2.5)=3 and round(2.0)=2, so 2.
     */
    private int calculateInSampleSize(int outHeight, int outWidth, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            int heightRatio = Math.round((float) outHeight / (float) reqHeight);
            int widthRatio = Math.round((float) outWidth / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.e("Tag", currentPage + "适配器数据刷新！" + position);
        // Only the first container seen is stored.
        if (this.container == null) {
            this.container = container;
        }
        View view = viewCache.get(position);
        // Looked up for every position, so showPage draws from the cache whenever this page's
        // bitmap is already there.
        currentBitmap = getCachedBitmap(String.valueOf(position));
        if (view == null) {  //当前View没被创建
            view = LayoutInflater.from(context).inflate(R.layout.sync_vp_item_image, null);
            PhotoView syncPhotoView = view.findViewById(R.id.image_sync);
            syncPhotoView.pagePosition = position;
            showPage(position, syncPhotoView);
            viewCache.put(position, view);
        } else {
            currentImageView = view.findViewById(R.id.image_sync);
            // A reused view is redrawn only for the page marked current; currentPage then becomes
            // -1, so later instantiations leave the view as it is.
            if (currentPage == position && currentImageView != null) {
                //当滑动到新页面时
                showPage(position, currentImageView);
                currentPage = -1;
            }
        }
        view.setTag(position);
        // Cached views are added back to the container each time the pager asks for their page.
        container.addView(view);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    public void showPage(int index, ImageView imageView) {
        if (currentBitmap != null) {
            Log.e("tag", "bitmap已存在" + index);
            imageView.setImageBitmap(currentBitmap);
        } else {
            new ImageDecodeTask(imageView).execute(index);
        }
    }

    class ImageDecodeTask extends AsyncTask<Integer, Bitmap, Object> {

        /**
         * Weak, so a pending decode does not keep a scrolled-away page view alive; if the view is
         * gone, the result is only cached.
         */
        private final WeakReference imageViewRef;
        private int pageIndex = 0;

        public ImageDecodeTask(ImageView imageView) {
            imageViewRef = new WeakReference(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Runs on the background thread, where decodeBitmap also caches the result.
            return decodePage(params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            // Runs on the UI thread, so the view may be touched here.
            showBitmap((Bitmap) bitmap);
        }

        protected synchronized Bitmap decodePage(Integer... params) {
            pageIndex = params[0];
            return decodeBitmap(params[0]);
        }

        protected synchronized void showBitmap(final Bitmap bitmap) {
            if (imageViewRef != null && bitmap != null) {
                ImageView imageView = (ImageView) imageViewRef.get();
                Log.e("tag", pageIndex + "imageView" + (imageView == null));
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    if (attacher == null) {
                        attacher = new SyncPhotoViewAttacher(imageView, context, false, false, 0.0F, "");
                        attacher.applyDisplayMatrix();
                    }
                }
            }
        }
    }
}
