/*
 * Runs a full-screen face-capture dialog: once its surface exists it opens the front camera with
 * Camera2 and shows a live preview, while a background loop fires a still capture every few
 * seconds. Each JPEG goes to an ImageReader whose listener looks for one face. A hit is saved as a
 * file under App.BASE_DIR and posted to the server with xUtils; a miss lets the loop try again.
 * The uploading flag is shared by the loop thread, the camera callbacks, the HTTP callback and the
 * selectFaceFail EventBus subscriber, and it gates capturing. It is set before each capture and,
 * apart from the reset in onCreate, cleared only by a miss, a failure or that event, while the
 * destroyed flag ends the loop after onDestroy.
 */
package com.brilemex.paperless.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.FaceDetector;
import android.media.Image;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilemex.paperless.R;
import com.brilemex.paperless.business.ApiBusiness;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MeetingFaceDetectorFragment extends DialogFragment {

    /**
     * Maps display rotation to the JPEG_ORIENTATION value in degrees that capturePhoto sets; for
     * example, a display at ROTATION_0 gives 90 and one at ROTATION_90 gives 0.
     */
    private static final SparseIntArray orientationMap = new SparseIntArray();
    private int screenWidth;
    private int screenHeight;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * cameraHandler runs on the HandlerThread made in openCamera and receives session and capture
     * callbacks; mainHandler runs on the main looper and receives camera-state and image-available
     * callbacks.
     */
    private Handler cameraHandler, mainHandler;
    private int cameraId;
    private ImageReader imageReader;
    private CameraDevice cameraDevice = null;
    private CameraManager cameraManager;
    /**
     * Set only in the session's onConfigured; capturePhoto treats null as not ready.
     */
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private ImageView scanLine;
    private ImageView closeButton;
    private Thread detectThread;

    private UiHandler uiHandler = new UiHandler();
    private String userId;
    private ApiBusiness apiBusiness = new ApiBusiness(getActivity());
    /**
     * Written by onDestroy on the main thread and read by the DetectLoop thread to end its loop.
     */
    private boolean destroyed = false;
    /**
     * Busy flag: true from the moment DetectLoop starts a capture until a miss, an error or a
     * selectFaceFail event clears it; while it is true the loop only polls once a second.
     */
    private boolean uploading = false;

    private MeetingFaceDetectorFragment.DetectLoop detectLoop = new MeetingFaceDetectorFragment.DetectLoop();

    static {
        orientationMap.append(Surface.ROTATION_0, 90);
        orientationMap.append(Surface.ROTATION_90, 0);
        orientationMap.append(Surface.ROTATION_180, 270);
        orientationMap.append(Surface.ROTATION_270, 180);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the dialog window to the full width and height of the default display on every
        // resume.
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        getDialog().getWindow().setLayout(screenWidth, screenHeight);
    }

    /**
     * 判断网络是否连接
     */
    public boolean isNetworkAvailable(Context context) {
        // Returns false for a null context or when there is no active network; otherwise the
        // active network's availability decides.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MeetingFaceDetectorFragment", "onCreate()" + destroyed);

        // Without a network the face cannot be uploaded, so the dialog is told to close.
        if (!isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(getActivity(), "无网络状态下，无法识别！");
            dismiss();
        }

        // Registers the selectFaceFail subscriber; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // One random name per dialog instance, so every saved face overwrites the same file and
        // uploadPhoto reads it back by the same derived name.
        photoName = UUID.randomUUID().toString();
        userId = App.loadUuid();
        destroyed = false;
        uploading = false;
        // The loop can start before the camera is ready, because capturePhoto returns early and
        // clears uploading until both the device and the session exist.
        detectThread = new Thread(detectLoop);
        detectThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is the one surfaceCreated passes to requestPermissions. Any denied
        // permission shows a toast and leaves the camera closed, while an empty result array skips
        // the loop and reaches openCamera, whose own CAMERA check then decides.
        switch (requestCode) {
            case 1:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), "对不起，没有权限，无法正常使用相机", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 权限都已被用户同意，可以打开相机
                openCamera();
                break;
        }
    }

    /**
     * 打开相机
     */
    @SuppressLint("NewApi")
    private void openCamera() {
        // 创建一个新线程，在线程里面操作相机
        HandlerThread handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        cameraHandler = new Handler(handlerThread.getLooper());
        // Image and camera-state callbacks use the main looper, so face detection, saving and
        // starting the upload in onImageAvailable all run on the UI thread.
        mainHandler = new Handler(getActivity().getMainLooper());

        cameraId = 1;   // 相机ID，0为后置，1为前置

        // 图片读取器
        imageReader = ImageReader.newInstance(500, 500, ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.e("Tag", "Log SurfaceView Image");
                // Each still capture from capturePhoto delivers one image here.
                Image image = reader.acquireNextImage();    // 获取捕获的照片数据
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();   // 由缓冲区存储
                byte[] bytes = new byte[buffer.remaining()];            // 缓冲区大小
                buffer.get(bytes);                                      // 转为byte数组

                // 图像识别
                Bitmap bitmapDetect = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);   // 原始图像
                if (bitmapDetect != null) {
                    Bitmap newBitmap = bitmapDetect.copy(Bitmap.Config.RGB_565, true);  // 必须使用这种格式
                    FaceDetector.Face[] faces = new FaceDetector.Face[1];
                    FaceDetector detector = new FaceDetector(newBitmap.getWidth(), newBitmap.getHeight(), 1);    // 最大识别人脸数1个
                    // Returns how many faces were found: 0 or 1, since the array has length one.
                    int numberOfFaces = detector.findFaces(newBitmap, faces);
                    Log.e("tag", "" + numberOfFaces + "onImageAvailable" + newBitmap.getHeight());
                    // Closing the image here frees the reader's single slot before the save and
                    // upload begin.
                    image.close();
                    if (numberOfFaces > 0) {
                        // The decoded bitmap is saved, not the RGB_565 copy, and uploading stays
                        // true until the server reply is handled.
                        saveBitmap(bitmapDetect);
                        uiHandler.sendEmptyMessage(10);
                    } else {
                        Log.e("MeetingFaceDetectorFragment", "人脸识别失败！" + numberOfFaces);
                        // No face: clearing the flag lets the loop capture again after its next
                        // five-second wait.
                        uploading = false;
                    }
                }
            }
        }, mainHandler);
        cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Opens camera "1" only when CAMERA is granted; otherwise nothing is opened and no
                // state callback follows.
                cameraManager.openCamera(cameraId + "", cameraStateCallback, mainHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 相机开启回调
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is kept for later capture requests, and the preview session is built from
            // it at once.
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closing and clearing the device makes capturePhoto a no-op until the camera is
            // opened again.
            if (cameraDevice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cameraDevice.close();
                }
                cameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Only informs the user; the device reference and the loop are left as they are.
            Toast.makeText(getActivity(), "摄像头开启失败", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Set to a fresh UUID in onCreate; the saved file's name is derived from it through
     * ProtocolUtil.md5.
     */
    String photoName = "";

    /**
     * 保存图片
     */
    private void saveBitmap(Bitmap bitmap) {
        // Writes the bitmap as PNG to a fixed path, then starts the upload on the same thread; if
        // the file cannot be opened, uploading is cleared so capturing resumes.
        File f = new File(App.BASE_DIR + ProtocolUtil.md5(photoName));
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            uploadPhoto();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("tag", "Log writeToFile FileNotFoundException" + e.toString());
            uploading = false;
        }

    }

    /**
     * 访问网络上传文件
     */
    private synchronized void uploadPhoto() {
        // Sends a multipart POST to the server URL, with the request built by ApiBusiness in the
        // paperless field and the saved photo as userfile.
        RequestParams params = new RequestParams(App.getServerUrl());
        params.addParameter("paperless", apiBusiness.buildPhotoUploadRequest());
        File uploadFile = new File(App.BASE_DIR + ProtocolUtil.md5(photoName));
        // If the file is absent, no request is sent.
        if (uploadFile.exists()) {
            params.addBodyParameter("userfile", uploadFile);
            x.http().post(params, new Callback.ProgressCallback<String>() {

                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                }

                @Override
                public void onSuccess(String result) {
                    parseResult(result);
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    // A network or server error clears the flag so the loop captures again.
                    Log.e("tag", "result--" + throwable.toString());
                    uploading = false;
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {

                }

                @Override
                public void onFinished() {
                    Log.e("tag", "result---21");

                }

                public void parseResult(String result) {
                    Log.e("tag", "result-" + result);
                    // Whatever the response, uploading stays true, so capturing pauses until a
                    // selectFaceFail event clears it; the server refusing the face posts one.
                    uploading = true;
                    try {
                        JSONObject object = new JSONObject(result);
                        if (!object.getString("result_code").equals("1")) {
                            EventBus.getDefault().post("", "selectFaceFail");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 创建预览会话
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createPreviewSession() {

        try {
            // The preview request targets only the SurfaceView. The ImageReader surface is still
            // listed in the session, because Camera2 can only target surfaces declared when the
            // session is created, and capturePhoto later aims its stills at it.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            /**
             * 将 surfaceView 的surface作为CaptureRequest.Builder的目标
             */
            requestBuilder.addTarget(surfaceHolder.getSurface());

            cameraDevice.createCaptureSession(Arrays.asList(surfaceHolder.getSurface(), imageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // 相机已关闭
                    if (cameraDevice == null) {
                        return;
                    }
                    Log.e("tag", "Log SurferView Image");
                    // Stored so that capturePhoto can issue still captures on this same session.
                    captureSession = session;
                    try {
                        // 自动对焦
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // 自动曝光
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        // The repeating request keeps frames flowing to the preview until the
                        // session or device closes, and single captures from capturePhoto run
                        // alongside it.
                        CaptureRequest request = requestBuilder.build();
                        // 设置预览显示
                        captureSession.setRepeatingRequest(request, null, cameraHandler);

                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Toast.makeText(getActivity(), "配置失败", Toast.LENGTH_SHORT).show();
                }
            }, cameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 捕获图片
     */
    @SuppressLint("NewApi")
    private void capturePhoto() {
        // This makes capture a no-op before the camera opens, until the preview session is
        // configured and after the surface is destroyed; the loop tries again on its next turn.
        if (cameraDevice == null || captureSession == null) {
            uploading = false;
            return;
        }
        try {
            // Each still goes only to the ImageReader, so its result reaches onImageAvailable
            // rather than the screen.
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            // 自动对焦
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // 自动曝光
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            // 获取手机方向
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // 根据设备方向计算设置照片的方向
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientationMap.get(rotation));

            // 拍照
            CaptureRequest request = captureBuilder.build();
            // No capture listener is passed, so the result arrives only through the ImageReader
            // listener.
            captureSession.capture(request, null, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar; a window feature has to be requested before the dialog's content
        // is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.drawable.dialog_notice_bg);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        WindowManager.LayoutParams params = window.getAttributes();
        // Centres the dialog vertically on the screen.
        params.gravity = Gravity.CENTER_VERTICAL;
        window.setAttributes(params);

        View viewLayout = inflater.inflate(R.layout.fragment_recognition_face, container, false);
        surfaceView = viewLayout.findViewById(R.id.surfaceView_recognition);
        surfaceHolder = surfaceView.getHolder();
        scanLine = viewLayout.findViewById(R.id.capture_scan_line);
        closeButton = viewLayout.findViewById(R.id.image_close_camera);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Moves the scan line from the top of its parent down to 90% of the parent's height, with
        // no horizontal motion.
        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);

        // One sweep takes 4.5 seconds.
        mAnimation.setDuration(4500);
        // INFINITE repeats forever, and RESTART jumps back to the top on each cycle.
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.RESTART);

        scanLine.startAnimation(mAnimation);

        // Keeps the display awake while the preview surface is shown.
        surfaceHolder.setKeepScreenOn(true);

        // The camera is opened only once the surface exists, because createPreviewSession needs
        // surfaceHolder's surface.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // From Android 6.0, CAMERA and WRITE_EXTERNAL_STORAGE are runtime permissions. If
                // both are granted the camera opens; otherwise they are requested with code 1 and
                // onRequestPermissionsResult continues. Earlier versions grant them at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }

                } else {
                    openCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releases the camera along with its surface; surfaceCreated opens it again if the
                // surface comes back.
                if (cameraDevice != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cameraDevice.close();
                    }
                    cameraDevice = null;
                }
            }
        });


        return viewLayout;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends DetectLoop at its next check, at most about five seconds later.
        destroyed = true;
        EventBus.getDefault().unregister(this);
        Log.e("MeetingFaceDetectorFragment", "onDestroy");
    }

    /**
     * 人脸识别失败
     */
    @Subscriber(tag = "selectFaceFail", mode = ThreadMode.ASYNC)
    public void selectFaceFail(String message) {
        uploading = false;
    }

    /**
     * 消息处理
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    }

    /**
     * 子线程
     */
    private class DetectLoop implements Runnable {

        @Override
        public void run() {
            while (!destroyed) {
                try {
                    Log.e("MeetingFaceDetectorFragment", "TimerRunnable" + uploading);
                    if (uploading) {
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(5000);
                        // Rechecked after the long sleep so that no capture starts after
                        // onDestroy.
                        if (destroyed) {
                            break;
                        }
                        // Set before the capture so that only one capture or upload is in flight
                        // at a time.
                        uploading = true;
                        capturePhoto();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
