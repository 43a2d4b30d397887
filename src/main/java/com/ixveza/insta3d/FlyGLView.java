/*
 * Runs the native engine on an OpenGL ES 2 surface. Lifecycle and touch events go straight to
 * FlyJNILib, and the renderer thread draws one engine frame per call. Picture, GIF and video
 * requests store their parameters and then set a volatile flag to false. onDrawFrame sees the
 * flag, draws the needed frame, reads it back, and sets the flag true when done; the check methods
 * expose that flag for polling. While a GIF or video is recorded, the engine is driven by absolute
 * motion frames instead of the running counter, and a pending GIF is drawn ahead of a video.
 */
package com.ixveza.insta3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's view. Its renderer drives FlyJNILib: the surface starts the engine on the data
 * path, each frame sends pending face data and draws, and a frame after needGenAPicture,
 * needGenGIF or needGenVideo reads the engine's snapshot into the requested file.
 */
public class FlyGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    public interface CBBDCameraRestart {
        void call();
    }

    private CBBDCameraRestart mCBBDCameraRestart = null;
    /**
     * Stays false until the first surface creation, so only later creations fire the restart
     * callback.
     */
    private boolean mBeSurfaceCreated = false;
    /**
     * Surface size in pixels, set by onSurfaceChanged. Snapshot buffers and the GIF and video
     * sizes are derived from it.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Running counter for normal frames. It does not advance while a GIF or video is being
     * recorded.
     */
    private int mNumFrame = 0;
    private volatile boolean mBeSharing = false;
    /**
     * Signature of the last avatar and item lists seen. It starts as null, so the first frame
     * always posts a list refresh.
     */
    private String mShownLists = null;

    // Snapshot requested by needGenAPicture, written by the next frame
    private volatile boolean mPictureOK = true;
    private String mPicturePath;
    private float mPictureFactor;
    private int mPictureQuality;
    private Bitmap.CompressFormat mPictureFormat;

    // GIF requested by needGenGIF, one engine frame a GIF frame
    private volatile boolean mGIFOK = true;
    private String mGIFPath;
    private int mGIFWidth;
    private int mGIFHeight;
    private int mGIFFrames;
    private float mGIFFps;
    private GifEncoder mGIFEncoder;
    private FileOutputStream mGIFStream;
    private int mGIFFrame;

    // Video requested by needGenVideo, one motion cycle
    private volatile boolean mVideoOK = true;
    private volatile boolean mVideoError = false;
    private String mVideoPath;
    private float mVideoFactor;
    private MediaCodec mVideoCodec;
    private MediaMuxer mVideoMuxer;
    /**
     * Stays -1 until the encoder reports its output format and the muxer track has been added and
     * started. StopGenVideo stops the muxer only when this is set.
     */
    private int mVideoTrack = -1;
    private int mVideoFrame;
    private int mVideoFrames;
    private static final int VIDEO_FPS = 15;

    public FlyGLView(Context context) {
        super(context);
        // GLSurfaceView requires the context version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public void setCBBDCameraRestart(CBBDCameraRestart cb) {
        mCBBDCameraRestart = cb;
    }

    // ============ Lifecycle, forwarded to the engine =============
    public void onStart() {
        FlyJNILib.OnStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        FlyJNILib.OnResume();
        // Any share in progress is treated as over once the view resumes.
        mBeSharing = false;
    }

    @Override
    public void onPause() {
        FlyJNILib.OnPause();
        super.onPause();
    }

    public void onStop() {
        FlyJNILib.OnStop();
    }

    public void onDestroy() {
        // Closes any GIF stream and releases the video encoder and muxer before the engine is torn
        // down. Both stop calls also work when nothing is recording.
        StopGenGIF();
        StopGenVideo();
        FlyJNILib.OnDestroy();
        FlyJNILib.OnDestroyJNI();
    }

    public void setSharing(boolean beSharing) {
        mBeSharing = beSharing;
    }

    public boolean isSharing() {
        return mBeSharing;
    }

    // ============ Renderer =============
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        FlyJNILib.OnSurfaceCreated(getContext().getString(R.string.dataPath));
        // The surface comes back after another screen covered the viewer.
        if (mBeSurfaceCreated && mCBBDCameraRestart != null) {
            mCBBDCameraRestart.call();
        }
        mBeSurfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        // The size is published through Q3DGlobals and also kept here for snapshots.
        Q3DGlobals.setViewerWH(width, height);
        FlyJNILib.OnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Q3DGlobals.checkSendNewFaceData();
        if (!mGIFOK && mGIFEncoder != null) {
            // Maps the GIF frame index onto the motion's frames. With 60 motion frames and 20 GIF
            // frames, GIF frame 3 draws motion frame 3*60/20 = 9, so the GIF spans one cycle. A
            // motion with 0 frames counts as 1.
            FlyJNILib.OnDrawAbsFrame(mGIFFrame * Math.max(1, FlyJNILib.GetCurrentMotionFrames()) / mGIFFrames);
            addGIFFrame();
        } else if (!mVideoOK && mVideoCodec != null) {
            // mVideoFrame advances only when the encoder accepted the frame, so a skipped frame is
            // drawn again on the next call.
            FlyJNILib.OnDrawAbsFrame(mVideoFrame);
            addVideoFrame();
        } else {
            FlyJNILib.OnDrawFrame(mNumFrame++);
        }
        // The decorate lists follow the engine's avatar and item lists (a new avatar, a purchase,
        // a restore); the UI thread rebuilds them.
        String lists = FlyJNILib.GetCurrentAvatarUniqID() + "|" + FlyJNILib.GetMaxNumHairData() + "|"
                + FlyJNILib.GetMaxNumGlassesData() + "|" + FlyJNILib.GetMaxNumSkinData() + "|"
                + FlyJNILib.GetMaxNumMotionData() + "|" + FlyJNILib.GetMaxNumFaceMotionData() + "|"
                + FlyJNILib.GetMaxNumBackdropData();
        // Comparing the joined string catches a change in any of the seven values at once. The
        // refresh is posted to the main looper because this runs on the render thread.
        if (!lists.equals(mShownLists)) {
            mShownLists = lists;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Q3DGlobals.refreshAssessoryList();
                }
            });
        }
        if (!mPictureOK) {
            // Runs after drawing, so the file shows the frame just drawn.
            writePicture();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move events send every pointer. Up and cancel send only the id of the pointer
        // at the action index.
        int count = event.getPointerCount();
        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            FlyJNILib.TouchDown(count, ids, xs, ys);
            break;
        case MotionEvent.ACTION_MOVE:
            FlyJNILib.TouchMove(count, ids, xs, ys);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            FlyJNILib.TouchUp(event.getPointerId(event.getActionIndex()));
            break;
        }
        // Returning true consumes the gesture, so its later move and up events keep arriving here.
        return true;
    }

    // ============ Snapshots =============
    /** The engine's current picture, scaled by 1/factor. */
    private Bitmap snapshot(float factor) {
        // Uses four bytes per pixel, so a 720x1280 surface needs 3,686,400 bytes.
        byte[] buffer = new byte[mWidth * mHeight * 4];
        FlyJNILib.GetViewerSnapShot(buffer, mWidth, mHeight);
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));
        return (factor == 1.f) ? bitmap : Q3DGlobals.resizeBitmap(bitmap, factor);
    }

    public void needGenAPicture(String filepathname, float factor, int quality, Bitmap.CompressFormat format) {
        mPicturePath = filepathname;
        mPictureFactor = factor;
        mPictureQuality = quality;
        mPictureFormat = format;
        // The flag is written last, after every parameter, so the render thread never sees it
        // false alongside older values.
        mPictureOK = false;
    }

    public boolean checkGenAPictureOK() {
        return mPictureOK;
    }

    private void writePicture() {
        try {
            FileOutputStream out = new FileOutputStream(mPicturePath);
            snapshot(mPictureFactor).compress(mPictureFormat, mPictureQuality, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The flag is set true even when writing failed, so a poller of checkGenAPictureOK does
        // not wait forever.
        mPictureOK = true;
    }

    /** Keeps a shared GIF or video near 320 pixels wide. */
    public float getSuggestResizeFactor() {
        // Never returns less than 1, so small views are not enlarged. A width of 1080 gives 3.375
        // (about 320 wide), and 240 gives 1.
        return Math.max(1.f, mWidth / 320.f);
    }

    public void needGenGIF(String filepathname, float factor, int frames, float fps) {
        mGIFPath = filepathname;
        mGIFWidth = Math.max(1, (int) (mWidth / factor));
        mGIFHeight = Math.max(1, (int) (mHeight / factor));
        mGIFFrames = Math.max(1, frames);
        mGIFFps = fps;
        mGIFFrame = 0;
        // The flag goes false before the stream opens, but onDrawFrame records only when the
        // encoder is set too. A failed open resets the flag through StopGenGIF.
        mGIFOK = false;
        try {
            mGIFStream = new FileOutputStream(mGIFPath);
            mGIFEncoder = new GifEncoder(mGIFStream, mGIFWidth, mGIFHeight, 0);
        } catch (IOException e) {
            e.printStackTrace();
            StopGenGIF();
        }
    }

    private void addGIFFrame() {
        try {
            Bitmap frame = Bitmap.createScaledBitmap(snapshot(1.f), mGIFWidth, mGIFHeight, true);
            int[] rgb = new int[mGIFWidth * mGIFHeight];
            frame.getPixels(rgb, 0, mGIFWidth, 0, 0, mGIFWidth, mGIFHeight);
            mGIFEncoder.addImage(rgb, mGIFWidth, new ImageOptions()
                    .setDelay((long) (1000 / mGIFFps), TimeUnit.MILLISECONDS));
            // After the last frame the file is finished, and StopGenGIF closes the stream and sets
            // mGIFOK.
            if (++mGIFFrame >= mGIFFrames) {
                mGIFEncoder.finishEncoding();
                StopGenGIF();
            }
        } catch (IOException e) {
            e.printStackTrace();
            StopGenGIF();
        }
    }

    public boolean checkShareGIFOK() {
        return mGIFOK;
    }

    public void StopGenGIF() {
        // Clearing the encoder stops onDrawFrame from recording. The stream is nulled after
        // closing, so a second call leaves it alone.
        mGIFEncoder = null;
        if (mGIFStream != null) {
            try {
                mGIFStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mGIFStream = null;
        }
        mGIFOK = true;
    }

    public void needGenVideo(String filepathname, float factor) {
        mVideoPath = filepathname;
        mVideoFactor = factor;
        mVideoFrame = 0;
        // The video covers one motion cycle; for example, 45 motion frames at 15 fps make 3
        // seconds.
        mVideoFrames = Math.max(1, FlyJNILib.GetCurrentMotionFrames());
        mVideoTrack = -1;
        mVideoError = false;
        mVideoOK = false;
        // The encoder wants even sides.
        int w = ((int) (mWidth / factor)) & ~1;
        int h = ((int) (mHeight / factor)) & ~1;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Allows four bits per pixel per second, so a 320x568 video gets 727,040 bits per
            // second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FPS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mVideoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoCodec.start();
            // The muxer is created here but started only when drainVideo sees the encoder's
            // format.
            mVideoMuxer = new MediaMuxer(mVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            mVideoError = true;
            // A setup failure marks the error and leaves mVideoOK true, so onDrawFrame never
            // records.
            StopGenVideo();
        }
    }

    private void addVideoFrame() {
        try {
            Bitmap frame = snapshot(mVideoFactor);
            // The scaled snapshot may have odd sides, so it is cropped to even ones. The row
            // stride stays the bitmap's full width.
            int w = frame.getWidth() & ~1;
            int h = frame.getHeight() & ~1;
            int[] argb = new int[w * h];
            frame.getPixels(argb, 0, frame.getWidth(), 0, 0, w, h);
            // Waits up to 10 ms for an input buffer. When none is free, nothing is queued for this
            // frame.
            int index = mVideoCodec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = mVideoCodec.getInputBuffer(index);
                input.clear();
                input.put(toNV12(argb, w, h));
                boolean last = ++mVideoFrame >= mVideoFrames;
                // The timestamp uses the counter after incrementing, so frame 1 gets 1,000,000/15
                // = 66,666 microseconds. The last frame carries the end-of-stream flag.
                mVideoCodec.queueInputBuffer(index, 0, w * h * 3 / 2, mVideoFrame * 1000000L / VIDEO_FPS,
                        last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            if (drainVideo()) {
                StopGenVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mVideoError = true;
            StopGenVideo();
        }
    }

    /** Moves the encoded output to the muxer; true once the end of the stream came out. */
    private boolean drainVideo() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Keeps pulling until the encoder has nothing more within 10 ms. Other status values are
        // passed over.
        while ((index = mVideoCodec.dequeueOutputBuffer(info, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track needs the encoder's actual output format, and the muxer must be
                // started before any sample is written.
                mVideoTrack = mVideoMuxer.addTrack(mVideoCodec.getOutputFormat());
                mVideoMuxer.start();
            } else if (index >= 0) {
                // Codec config buffers are skipped because the track format already carries them.
                // Samples that arrive before a track exists are dropped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && mVideoTrack >= 0) {
                    mVideoMuxer.writeSampleData(mVideoTrack, mVideoCodec.getOutputBuffer(index), info);
                }
                // Every output buffer goes back to the encoder, whether or not it was written.
                mVideoCodec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] toNV12(int[] argb, int w, int h) {
        // NV12 layout is a Y plane of w*h bytes followed by one interleaved U,V pair per 2x2
        // block, so 320x240 takes 115,200 bytes. The integer BT.601 formulas give limited range;
        // for example, white maps to Y 235 and U, V 128. Chroma comes from each block's top-left
        // pixel.
        byte[] yuv = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    public boolean checkShareVideoOK() {
        return mVideoOK;
    }

    public boolean IsGenVideoError() {
        return mVideoError;
    }

    public void StopGenVideo() {
        try {
            if (mVideoCodec != null) {
                // The codec and muxer are released even after a partial setup. A muxer whose track
                // never started is released without being stopped.
                mVideoCodec.stop();
                mVideoCodec.release();
            }
            if (mVideoMuxer != null) {
                if (mVideoTrack >= 0) {
                    mVideoMuxer.stop();
                }
                mVideoMuxer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mVideoError = true;
        }
        mVideoCodec = null;
        mVideoMuxer = null;
        // mVideoOK goes true on success and on failure alike. IsGenVideoError tells the two apart.
        mVideoOK = true;
    }
}
