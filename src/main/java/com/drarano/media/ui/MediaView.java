/*
 * Hosts video playback in a RelativeLayout with two CustomTextureView children. The primary child
 * is shown for H264 and H265 decoder types and the secondary child for any other type; layout,
 * zoom, pan and snapshots act on whichever child is visible. Streaming and input-stream sources
 * play through a VideoPlayer that the MediaHandler creates when it handles msgPlay. File sources
 * use an Android MediaPlayer, whose output surface is attached by the primary child's
 * TextureListener. When a surface changes size, the code lays the children out again by aspect
 * fit, by a fixed scale around their current center, or through the children's own matrix layout.
 * Playback events are reported as numeric IDs to notifyEvent, which forwards them to the owning
 * CameraPlayer's controller.
 */
package com.drarano.media.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.drarano.framework.protocol.entity.BaseDevice;
import com.drarano.hdecoder.video.VideoDecoder;
import com.drarano.justconnect.stream.AppEnum;
import com.drarano.justconnect.stream.CameraPlayer;
import com.drarano.justconnect.stream.PlayerController;
import com.drarano.media.player.VideoPlayer;

import common.media.text.res.Messages;
import common.media.util.core.codec.Base64Util;
import common.media.util.core.log.impl.Logger;
import common.trace.event.EventLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Each VideoPlayer created in MediaHandler receives this view as its view target, and the view
 * also serves as the secondary child's surface listener.
 */
public class MediaView extends RelativeLayout implements TextureView.SurfaceTextureListener,
        VideoPlayer.ViewTarget,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {
    /**
     * Passed to setRecordingEnabled when msgPlay is handled, so it must be set before playback
     * starts.
     */
    public boolean loop = false;
    public String tag = "MediaView";
    public Context context;
    /**
     * Reset to 1 by setMediaData. Outside matrix mode, any other value makes surface size changes
     * call layoutScaled instead of fitting the video again.
     */
    public float scale;
    public String recClipName;
    /**
     * Each constructor passes this default instance back through setMediaData, which derives
     * h264Mode and posts msgSetView.
     */
    public MediaData mediaData = new MediaData();
    public MediaPlayer mediaPlayer;
    public VideoPlayer videoPlayer;
    public CustomTextureView secondaryView;
    public CustomTextureView primaryView;
    /**
     * Fitted size of the video area as last computed by layoutAspect; layoutScaled multiplies it
     * and getVideoViewWidth/Height return it.
     */
    public int viewWidth, viewHeight;
    /**
     * Recorded by onMeasure only outside matrix mode. The primary texture listener uses it as the
     * video size when mediaData.useHWD is set.
     */
    public int measuredWidth, measuredHeight;
    /**
     * Both streams are passed unchanged to VideoPlayer.init, and stopVideo closes them for
     * INPUTSTREAM sources.
     */
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Created from the primary child's SurfaceTexture, handed to the MediaPlayer for FILE sources,
     * and released when that texture is destroyed.
     */
    public Surface surface;
    public Constants constants;
    public PlayerListener listener;
    public RecordListener recListener;
    public MediaHandler handler = new MediaHandler();
    /**
     * These three codes are only compared with msg.what in MediaHandler, so they only need to
     * differ from each other.
     */
    public int msgSetView = 0x707;
    public int msgPlay = 0x708;
    public int msgError = 0x76D;
    /**
     * Recomputed by setMediaData. It picks which child is visible and whether takeSnapshot checks
     * the frame for black bars.
     */
    public boolean h264Mode = true;

    /**
     * When true, onMeasure defers to RelativeLayout and setViewSize hands sizing to the children.
     * Set it through setUseMatrix so both children get the same value.
     */
    public boolean useMatrix = false;
    public String savedName;

    /**
     * The child views are built before setMediaData runs, because the msgSetView message it posts
     * changes their visibility.
     */
    public MediaView(Context context) {
        super(context);
        this.initViews(context);
        setMediaData(mediaData);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
        setMediaData(mediaData);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
        setMediaData(mediaData);
    }

    /**
     * Grabs the current frame of the view, scales it to the size of the media
     * data and optionally saves it to a file
     *
     * @param view The view to grab the frame from
     * @param path The file to save to, or null/empty to skip saving
     * @param type The picture format of the file
     * @return The grabbed frame, or null without a view
     */
    @SuppressLint("WrongThread")
    public final Bitmap takeSnapshot(TextureView view, String path, MediaData.PictureType type) {
        // Without a view there is nothing to grab, so neither scaling nor saving happens.
        if (view == null)
            return null;
        Bitmap bitmap;
        if (h264Mode) {
            // A frame whose first and last rows are all black already carries letterbox bars
            Bitmap frame = view.getBitmap();
            // topBlack ends true only if every pixel in row 0 has zero red, green and blue. The
            // first colored pixel clears it and stops the scan, and alpha is not checked.
            boolean topBlack = false;
            boolean bottomBlack = false;
            try {
                int width = frame.getWidth();
                int height = frame.getHeight();
                for (int x = 0; x < width; x++) {
                    int pixel = frame.getPixel(x, 0);
                    if (Color.red(pixel) != 0 || Color.blue(pixel) != 0 || Color.green(pixel) != 0) {
                        topBlack = false;
                        break;
                    }
                    topBlack = true;
                }
                // The bottom row is scanned only after a black top row, so bottomBlack stays false
                // otherwise.
                if (topBlack) {
                    for (int x = 0; x < width; x++) {
                        int pixel = frame.getPixel(x, height - 1);
                        if (Color.red(pixel) != 0 || Color.blue(pixel) != 0 || Color.green(pixel) != 0) {
                            bottomBlack = false;
                            break;
                        }
                        bottomBlack = true;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading pixels counts as having no bars, so the frame goes
                // through the 16:10 squeeze below.
                e.printStackTrace();
                topBlack = false;
                bottomBlack = false;
            }
            if (!(topBlack && bottomBlack)) {
                // Squeeze the frame to a 16:10 aspect ratio
                Bitmap source = view.getBitmap();
                int width = source.getWidth();
                int height = source.getHeight();
                // The division runs before the multiplication. A 1280-wide frame gives 1280/16*10
                // = 800, while a 1000-wide frame gives 62*10 = 620, a little under an exact 16:10.
                int targetHeight = width / 16 * 10;
                Matrix matrix = new Matrix();
                // The x factor works out to 1, so only the height changes. A 1280x720 frame gets a
                // y factor of 800/720 ≈ 1.11 and becomes 1280x800.
                matrix.postScale((float) width / width, (float) targetHeight / height);
                bitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
            } else {
                // Frames with black top and bottom rows are kept at their grabbed shape.
                bitmap = view.getBitmap();
            }
        } else {
            bitmap = view.getBitmap();
        }
        // A known media size sets the final size exactly. For example, a 1280x800 bitmap with
        // 640x480 media data gets factors 0.5 and 0.6.
        if (mediaData.width > 0 && mediaData.height > 0 && bitmap != null) {
            float scaleX = (float) mediaData.width / bitmap.getWidth();
            float scaleY = (float) mediaData.height / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (path != null && path.length() > 0) {
            try {
                // The parent folder is everything before the last slash. A path without a slash
                // makes substring throw, and the catch below then skips saving.
                File dir = new File(path.substring(0, path.lastIndexOf("/")));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Errors while creating or writing the file are dropped, and the bitmap is
                // returned whether saving worked or not.
                OutputStream stream = new FileOutputStream(new File(path));
                // Only JPEG and PNG write image data; with any other type the file is opened and
                // closed without content.
                if (type == MediaData.PictureType.JPEG) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } else if (type == MediaData.PictureType.PNG) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                stream.flush();
                stream.close();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Returns UNKNOWN until msgPlay has created a VideoPlayer.
     */
    public String getCodecName() {
        if (this.videoPlayer != null)
            return this.videoPlayer.codecType.toString();
        return "UNKNOWN";
    }

    /**
     * Returns an empty string while there is no player or the player has no decoder.
     */
    public String getDecoderName() {
        if (this.videoPlayer != null && this.videoPlayer.decoder != null) {
            return this.videoPlayer.decoder.getName();
        }
        return "";
    }

    /**
     * This getter and getResH and getResW read videoPlayer directly, so they need msgPlay to have
     * created it first.
     */
    public String getRecordName() {
        return this.videoPlayer.recordFileTempName;
    }

    public int getResH() {
        return this.videoPlayer.height;
    }

    public int getResW() {
        return this.videoPlayer.width;
    }

    /**
     * Acts only when the visible child is in matrix mode: it clears that child's base matrix and
     * requests a new layout pass.
     */
    public void resetMatrix() {
        CustomTextureView current = getCurrentView();
        if (current.useMatrix) {
            current.baseMatrix.reset();
            current.requestLayout();
        }
    }

    /**
     * Multiplies the fitted size from layoutAspect by scale and centers the result on the current
     * video center. An 800x450 fit at scale 2 with center (400,225) becomes 1600x900 placed at
     * left -400, top -225.
     */
    public final void layoutScaled(CustomTextureView target, float scale) {
        if (target == null)
            return;
        int left;
        int top;
        int width = (int) (this.viewWidth * scale);
        int height = (int) (this.viewHeight * scale);
        // The center always comes from one child (the visible one, or the primary one for file
        // sources), so both children end up laid out around the same point.
        Point pt = getVideoViewCenter();
        int originX = pt.x;
        int originY = pt.y;
        left = originX - width / 2;
        top = originY - height / 2;
        target.layout(left, top, left + width, top + height);
    }

    /**
     * Nothing happens without a listener. Otherwise the listener is cast to
     * CameraPlayer.MediaViewListener without a check. IDs that have no case, such as 1893 from
     * onCompletion, are ignored.
     */
    public void notifyEvent(int eventId, Object arg) {
        if (listener != null) {
            CameraPlayer.MediaViewListener viewListener = (CameraPlayer.MediaViewListener) listener;
            CameraPlayer player = viewListener.player;
            switch (eventId) {
                case 1890:
                    // Setting changes need no handling
                    break;
                case 1891:
                    EventLog.log("MV_START_PLAY");
                    break;
                // The error text decides the event: decoder init failure text gives
                // Stream_Video_Init_Fail, IO Error gives Stream_Video_Time_Out, and anything else
                // gives Stream_Video_Error. A non-String arg, such as the Integer from onError,
                // leaves msg empty and ends in the generic error.
                case 1892: {
                    String msg = "";
                    if (arg != null && arg instanceof String) {
                        msg = (String) arg;
                    }
                    AppEnum event;
                    // Nothing is sent when the player has no callback.
                    if (msg.contains("Init decoder fail") || msg.contains("init decoder fail")) {
                        if (player.callback == null)
                            return;
                        event = AppEnum.Stream_Video_Init_Fail;
                    } else if (msg.contains("IO Error")) {
                        if (player.callback == null)
                            return;
                        event = AppEnum.Stream_Video_Time_Out;
                    } else {
                        if (player.callback == null)
                            return;
                        event = AppEnum.Stream_Video_Error;
                    }
                    ((PlayerController) player.callback).notifyStreamError(player, player.cameraInfo, event);
                    break;
                }
                // 1895 marks a connected stream. The stream listener is told first, then the
                // status helper is set to streaming for camera devices only.
                case 1895: {
                    if (player.callback != null) {
                        PlayerController controller = (PlayerController) player.callback;
                        if (controller.streamListener != null) {
                            controller.streamListener.onStreamConnected(player.cameraInfo);
                        }
                        if (controller.device.deviceType == BaseDevice.DeviceType.CAMERA_DEVICE) {
                            controller.statusHelper.setStreaming(true);
                        }
                    }
                    break;
                }
                // 1896 marks a stopped stream. The stream listener is told, and the stop is logged
                // even when the player has no callback.
                case 1896: {
                    if (player.callback != null) {
                        PlayerController controller = (PlayerController) player.callback;
                        if (controller.streamListener != null) {
                            controller.streamListener.onStreamStopped(player.cameraInfo);
                        }
                    }
                    EventLog.log("MV_STREAM_STOPED");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the ratio of the scale mapping matrix to the Video View
     *
     * @param minScale The minimum ratio
     * @param maxScale The maximum ratio
     */
    public void setScaleRange(float minScale, float maxScale) {
        // Only the visible child receives the range; the hidden child keeps its own values.
        CustomTextureView target = getCurrentView();
        target.minScale = minScale;
        target.maxScale = maxScale;
    }

    /**
     * Layout the view according to the original aspect ratio
     *
     * @param tgt The target view to display
     * @param w   The original width
     * @param h   The original height
     */
    public final void layoutAspect(CustomTextureView tgt, int w, int h) {
        if (tgt == null)
            return;
        // The cast needs the child to hold RelativeLayout params, which initViews sets. Both
        // children share one params object, so this write also changes the other child's params.
        RelativeLayout.LayoutParams params = (LayoutParams) tgt.getLayoutParams();
        double aspect = (double) w / (double) h;
        double aspectInv = (double) h / (double) w;
        int viewW = this.getWidth();
        int viewH = this.getHeight();
        double bestW = (double) viewW / (double) w;
        double bestH = (double) viewH / (double) h;
        int finalH = 0, finalW = 0;
        // The axis with the smaller fit ratio limits the size. In a 1080x1920 view, a 1280x720
        // video has ratios 0.84 and 2.67, so the width fills 1080 and the height becomes
        // (int)(1080*0.5625) = 607.
        if (bestW < bestH) {
            finalH = (int) ((double) viewW * aspectInv);
            finalW = viewW;
        } else {
            finalW = (int) ((double) viewH * aspect);
            finalH = viewH;
        }
        params.height = finalH;
        params.width = finalW;
        // The leftover space is split evenly; with the numbers above, top = (1920-607)/2 = 656 and
        // left = 0.
        int top = (viewH - finalH) / 2;
        int left = (viewW - finalW) / 2;
        tgt.layout(left, top, left + finalW, top + finalH);
        // The fitted size is stored as the base for layoutScaled and the getVideoView size
        // getters.
        this.viewWidth = finalW;
        this.viewHeight = finalH;
    }

    /**
     * Move the origin to the specified center point
     *
     * @param tgt    The target view to display
     * @param center The center point
     */
    public final void centerView(CustomTextureView tgt, Point center) {
        if (tgt == null)
            return;
        // Keeps the child's current size and only moves it. With center (400,300) and a 200x100
        // child, the new bounds start at left 300, top 250.
        int w = tgt.getWidth();
        int h = tgt.getHeight();
        int originX = center.x;
        int originY = center.y;
        int left = originX - w / 2;
        int top = originY - h / 2;
        tgt.layout(left, top, left + tgt.getWidth(), top + tgt.getHeight());
    }

    /**
     * Needs both a FILE source and an existing MediaPlayer. Until both hold, the position and
     * duration getters return their default values.
     */
    public boolean isFileSource() {
        if (mediaData == null)
            return false;
        boolean isFile = mediaData.sourceType == MediaData.SourceType.FILE;
        return isFile && mediaPlayer != null;
    }

    public float getCurrentScale() {
        return this.scale;
    }

    public float getMatrixScale() {
        return getCurrentView().getCurrentScale();
    }

    /**
     * Get the playing time of the file, only provides access to the file
     *
     * @return Milliseconds
     */
    public int getVideoCurrentPosition() {
        // -1 is returned when there is no file playback or the query throws.
        int currentPosition = -1;
        if (isFileSource()) {
            try {
                currentPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
        }
        return currentPosition;
    }

    /**
     * Get the playback length of the file, only provides access to the file
     *
     * @return Milliseconds
     */
    public int getVideoDuration() {
        // 0 is returned when there is no file playback or the query throws.
        int duration = 0;
        if (this.isFileSource()) {
            try {
                Logger.d(tag, "getVideoDuration", "getDuration");
                duration = mediaPlayer.getDuration();
            } catch (Exception e) {
            }
        }
        return duration;
    }

    /**
     * Get the height of the video before scaling
     *
     * @return Pixel
     */
    public int getVideoViewHeight() {
        return viewHeight;
    }

    public Point getVideoViewCenter() {
        Point pt = new Point(0, 0);
        CustomTextureView view = null;
        // File sources always use the primary child, because the MediaPlayer surface comes from
        // its texture.
        if (this.isFileSource()) {
            view = primaryView;
        } else {
            view = (primaryView.getVisibility() == View.VISIBLE) ? primaryView
                    : secondaryView;
        }
        int x = view.getLeft();
        int offsetX = view.getWidth() / 2;
        int y = view.getTop();
        int offsetY = view.getHeight() / 2;
        pt.set(x + offsetX, y + offsetY);
        return pt;
    }

    /**
     * Get the width of the video before scaling
     *
     * @return Pixel
     */
    public int getVideoViewWidth() {
        return viewWidth;
    }

    /**
     * The secondary child is returned whenever the primary child is not VISIBLE, which includes
     * GONE.
     */
    private CustomTextureView getCurrentView() {
        if (primaryView.getVisibility() == View.VISIBLE) {
            return primaryView;
        } else {
            return secondaryView;
        }
    }

    private void setAuth(HttpURLConnection conn) {
        // Adds a Basic Authorization header from userName:password in Base64. The header is
        // skipped when the user name is empty or the password is null; an empty password is still
        // sent.
        if (TextUtils.isEmpty(mediaData.userName) || mediaData.password == null)
            return;
        String authStr = mediaData.userName + ":" + mediaData.password;
        String credentials = Base64Util.encode(authStr);
        conn.setRequestProperty("Authorization", "Basic " + credentials);
    }

    /**
     * Each source type has its own step, and the three checks are disjoint, so only one step runs
     * per call.
     */
    public void stopVideo() {
        if (mediaData == null)
            return;
        if (mediaData.sourceType != MediaData.SourceType.STREAMING) {
            // Normal
        } else {
            // Stop playing
            if (videoPlayer != null) {
                // Streaming sources stop the VideoPlayer, passing 20 * 1000 to stopPlayback.
                videoPlayer.stopPlayback(20 * 1000);
            }
        }
        if (mediaData.sourceType != MediaData.SourceType.FILE) {
            // Normal
        } else {
            if (mediaPlayer != null) {
                try {
                    // stop runs only while the player is playing. reset then runs once the player
                    // no longer reports playing, returning it to the idle state. MediaPlayer state
                    // errors are swallowed by the catch.
                    if (mediaPlayer.isPlaying()) {
                        Logger.d(tag, "stopVideo", "mMediaPlayer stop");
                        mediaPlayer.stop();
                    }
                    if (!mediaPlayer.isPlaying()) {
                        Logger.d(tag, "stopVideo", "mMediaPlayer reset");
                        mediaPlayer.reset();
                        Logger.d(tag, "stopVideo", "mMediaPlayer reset finish");
                    }
                } catch (Exception e) {
                }
            }
        }
        if (mediaData.sourceType != MediaData.SourceType.INPUTSTREAM) {
            // Normal
        } else {
            // Input-stream sources close both streams only when a VideoPlayer exists. Each close
            // has its own try, so one failure does not skip the other.
            if (videoPlayer != null) {
                videoPlayer.stopPlayback(20 * 1000);
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setMediaData(MediaData data) {
        this.mediaData = data;
        this.scale = 1;
        VideoDecoder.DecoderType type = this.mediaData.decoderType;
        // H264 and H265 select the primary child; every other decoder type selects the secondary
        // child.
        this.h264Mode = (type == VideoDecoder.DecoderType.H264) || (type == VideoDecoder.DecoderType.H265);
        // Posting the message means the visibility switch runs later on the handler's thread.
        // Playback is not started here; that needs a separate msgPlay.
        handler.sendMessage(handler.obtainMessage(msgSetView, null));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.d(tag, "onPrepared", "MediaPlayer = " + mp);
        if (this.mediaPlayer != null) {
            Logger.d(tag, "onPrepared", "setViewSize ");
            setViewSize(this.mediaPlayer.getVideoWidth(), this.mediaPlayer.getVideoHeight());
        }
        Logger.d(tag, "startVideoPlayback", "MediaPlayer - start ");
        this.mediaPlayer.start();
        notifyEvent(1891, null);
    }

    public void panView(float deltaX, float deltaY) {
        CustomTextureView target = getCurrentView();
        if (target.useMatrix) {
            target.matrix.getValues(target.matrixValues);
            float[] values = target.matrixValues;
            float scaleX = values[0];
            float scaleY = values[4];
            // Only move while zoomed in, and only along axes that exceed the view
            if ((scaleX > scaleY ? scaleX : scaleY) > target.minScale) {
                // With scaleX 2 and scaleY 1 in a 400x300 view, 800 > 400 keeps deltaX while 300
                // <= 300 zeroes deltaY. checkBounds runs before setTransform, so the applied
                // matrix has already passed through it.
                float viewW = target.viewWidth;
                float dx = scaleX * viewW <= viewW ? 0.0F : deltaX;
                float viewH = target.viewHeight;
                float dy = scaleY * viewH <= viewH ? 0.0F : deltaY;
                target.matrix.postTranslate(dx, dy);
                target.checkBounds();
                target.setTransform(target.matrix);
                target.invalidate();
            }
        }
    }

    /**
     * Scales the current view around the given focus point, clamped to the
     * scale range
     *
     * @param targetScale The requested scale
     * @param focusX      The focus point x
     * @param focusY      The focus point y
     */
    public void zoomView(float targetScale, float focusX, float focusY) {
        CustomTextureView target = getCurrentView();
        if (target.useMatrix) {
            // Clamps the request to the range. With a range of 1 to 4, a request of 6 becomes 4
            // and a request of 0.5 becomes 1.
            float newScale = Math.min(target.maxScale, Math.max(targetScale, target.minScale));
            target.matrix.getValues(target.matrixValues);
            float[] values = target.matrixValues;
            float scaleX = values[0];
            float scaleY = values[4];
            // The factor takes the larger axis scale to the target. At a current scale of 2, a
            // target of 4 gives a factor of 2, which is applied to both axes.
            float factor;
            if (scaleX > scaleY) {
                factor = newScale / scaleX;
            } else {
                factor = newScale / scaleY;
            }
            float viewW = target.viewWidth;
            // The zoom pivots on the focus point only when the content already exceeds the view on
            // both axes; otherwise it pivots on the view center.
            if (!(scaleX * viewW <= viewW)) {
                float viewH = target.viewHeight;
                if (!(scaleY * viewH <= viewH)) {
                    target.matrix.postScale(factor, factor, focusX, focusY);
                } else {
                    target.matrix.postScale(factor, factor, target.viewWidth / 2, target.viewHeight / 2);
                }
            } else {
                // Not larger than the view yet, so zoom around its center
                target.matrix.postScale(factor, factor, target.viewWidth / 2, target.viewHeight / 2);
            }
            target.checkBounds();
            target.setTransform(target.matrix);
            target.invalidate();
        }
    }

    /**
     * Sets the read timeout of the video player
     *
     * @param milli The timeout, ignored unless positive
     */
    public void setReadingTimeout(int milli) {
        if (this.videoPlayer != null) {
            if (milli > 0) {
                // Converts the timeout into a count of read intervals by integer division. For
                // example, 5000 with readInterval 200 gives 25, and a timeout shorter than one
                // interval gives 0.
                this.videoPlayer.readTimeoutCount = milli / this.videoPlayer.readInterval;
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.stopVideo();
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                            int width, int height) {
        // Takes the video size from the MediaPlayer when one exists, and from mediaData otherwise.
        int vWidth = 0;
        int vHeight = 0;
        if (this.mediaPlayer != null) {
            vWidth = mediaPlayer.getVideoWidth();
            vHeight = mediaPlayer.getVideoHeight();
        } else {
            vWidth = mediaData.width;
            vHeight = mediaData.height;
        }

        // Outside matrix mode with a scale other than 1, the children keep their scaled size
        // around the current center instead of being fitted again.
        if (!useMatrix && this.scale != 1) {
            layoutScaled(this.primaryView, this.scale);
            layoutScaled(this.secondaryView, this.scale);
        } else {
            this.setViewSize(vWidth, vHeight);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // notifyEvent has no case for 1893, so completion is not passed on.
        notifyEvent(1893, null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.d(tag, "onError", "MediaPlayer - what = " + what + ", extra = " + extra);
        // what arrives as an Integer rather than a String, so notifyEvent reports the generic
        // Stream_Video_Error. Returning false makes MediaPlayer go on to call onCompletion.
        notifyEvent(1892, what);
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes of zero are ignored here and again in setViewSize.
        if (this.mediaPlayer != null) {
            if (width != 0 && height != 0) {
                Logger.d(tag, "onVideoSizeChanged", "setViewSize ");
                setViewSize(width, height);
            }
        }
    }

    /**
     * Set the video size, if instructed to use a matrix for scaling, the
     * matrix transformation will be called
     *
     * @param width  video original width, unit pixel
     * @param height The original height of video
     */
    public void setViewSize(int width, int height) {
        // A zero width or height is ignored. Both children get the same layout whether they are
        // visible or not.
        if (height == 0 || width == 0)
            return;
        // Outside matrix mode the children are fitted and centered by this class; in matrix mode
        // each child sizes its own video layout.
        if (!useMatrix) {
            layoutAspect(primaryView, width, height);
            layoutAspect(secondaryView, width, height);
        } else {
            primaryView.setVideoLayout(true, width, height);
            secondaryView.setVideoLayout(true, width, height);
        }
    }

    /**
     * Only files directly inside the folder are checked, and subfolders are not searched.
     * listFiles returns null for a missing path or a non-folder, which skips the loop.
     */
    public final void deleteRecordings(String path) {
        try {
            File file = new File(path);
            File[] tempList = file.listFiles();
            if (tempList != null) {
                for (int i = 0; i < tempList.length; i++) {
                    File temp = tempList[i];
                    String tmpName = temp.getName();
                    // Only names ending in .h264 are deleted, each through deleteFile on the
                    // folder path plus the name.
                    if (tmpName.endsWith(".h264")) {
                        deleteFile(path + "/" + tmpName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void deleteFile(String path) {
        try {
            File file = new File(path);
            // A missing file is skipped, and the result of delete is not checked.
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initViews(Context context) {
        // add layout views
        this.context = context;
        // Constants holds only static fields, so every MediaView shares the fps and bitrate
        // values.
        this.constants = new Constants();
        // create views
        primaryView = new CustomTextureView(this.context);
        secondaryView = new CustomTextureView(this.context);
        // The same LayoutParams object is set on both children, so any change to its width or
        // height applies to both.
        RelativeLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        primaryView.setLayoutParams(params);
        secondaryView.setLayoutParams(params);
        // add views as childs
        addView(primaryView);
        addView(secondaryView);
        // set visibility
        secondaryView.setVisibility(View.INVISIBLE);
        // listener
        primaryView.setSurfaceTextureListener(new TextureListener());
        // The primary child uses TextureListener, which attaches the MediaPlayer surface and
        // releases the player; the secondary child uses this class's own callbacks. The secondary
        // child starts hidden, so the primary child is visible until msgSetView or msgPlay
        // switches them.
        secondaryView.setSurfaceTextureListener(this);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Outside matrix mode, getDefaultSize with a minimum of 0 returns the spec size for
        // EXACTLY and AT_MOST, and 0 for UNSPECIFIED. Children are not measured on this path.
        if (!useMatrix) {
            int width = RelativeLayout.getDefaultSize(0, widthMeasureSpec);
            int height = RelativeLayout.getDefaultSize(0, heightMeasureSpec);
            Logger.d(tag, "onMeasure", "width=" + width);
            Logger.d(tag, "onMeasure", "height=" + height);
            measuredHeight = height;
            measuredWidth = width;

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOnRecListener(RecordListener recListener) {
        this.recListener = recListener;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setRecClipName(String recClipName) {
        this.recClipName = recClipName;
    }

    public void setSpeed(float speed) {
    }

    public void setUseMatrix(boolean value) {
        // Sets the flag here and on both children so that layout and gestures agree.
        useMatrix = value;
        primaryView.setUseMatrix(value);
        secondaryView.setUseMatrix(value);
    }

    public void setViewPosition(Point center) {
        // A null center is ignored; otherwise both children are moved to the same center at their
        // current sizes.
        if (center == null)
            return;
        centerView(primaryView, center);
        centerView(secondaryView, center);
    }

    /***
     * Receives the playback events of this view
     */
    public interface PlayerListener {
    }

    public interface RecordListener {
        void onRecord();
    }

    /**
     * Created with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructed this view.
     */
    public class MediaHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // msgPlay sizes the children from mediaData and creates a new VideoPlayer for each
            // message. It then shows the child that matches h264Mode, reports 1891, and sets
            // recording before startPlayback. Any exception becomes a 1892 error with the
            // CMD_ERROR text.
            if (msg.what == msgPlay) {
                try {
                    setViewSize(mediaData.width,
                            mediaData.height);
                    videoPlayer = new VideoPlayer(context, mediaData.decoderType, MediaView.this);
                    if (videoPlayer != null) {
                        if (h264Mode) {
                            Logger.d(tag, "ActionHandler", "CMD_PLAY_PF H264 or H265");
                            secondaryView.setVisibility(View.INVISIBLE);
                            primaryView.setVisibility(View.VISIBLE);
                            // inputStream and outputStream must be assigned before msgPlay,
                            // because init receives them as they are at this point.
                            videoPlayer.init(primaryView, inputStream, outputStream, mediaData.channel);
                        } else {
                            Logger.d(tag, "ActionHandler", "CMD_PLAY_PF MJPEG");
                            primaryView.setVisibility(View.INVISIBLE);
                            secondaryView.setVisibility(View.VISIBLE);
                            videoPlayer.init(secondaryView, inputStream, outputStream, mediaData.channel);
                        }
                        // viewSet Event
                        notifyEvent(1891, null);
                        videoPlayer.setRecordingEnabled(loop);
                        videoPlayer.startPlayback(mediaData.width, mediaData.height);
                    }
                } catch (Exception e) {
                    // The message text is classified by notifyEvent like any other error text.
                    notifyEvent(1892, Messages.get("CMD_ERROR"));
                }
            } else if (msg.what == msgError) {
                notifyEvent(1892,
                        Messages.get("CMD_ERROR"));
            } else if (msg.what == msgSetView) {
                // msgSetView does nothing until the media data names a decoder type.
                if (mediaData == null || mediaData.decoderType == null)
                    return;
                if (h264Mode) {
                    secondaryView.setVisibility(View.INVISIBLE);
                    primaryView.setVisibility(View.VISIBLE);
                } else {
                    primaryView.setVisibility(View.INVISIBLE);
                    secondaryView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class TextureListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width,
                                              int height) {
            Logger.d(tag, "onSurfaceTextureAvailable", "entry ");
            // A new Surface is made for each available texture. It is attached to the MediaPlayer
            // only for FILE sources, and only if a player already exists.
            surface = new Surface(texture);
            if (mediaPlayer != null) {
                if (mediaData != null
                        && mediaData.sourceType == MediaData.SourceType.FILE) {
                    try {
                        // Resume playback
                        Logger.d(tag, "onSurfaceTextureAvailable", "setSurface ");
                        mediaPlayer.setSurface(surface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                                int width, int height) {
            Logger.d(tag, "onSurfaceTextureSizeChanged", "start");
            int vWidth = 0;
            int vHeight = 0;
            // File sources use the MediaPlayer's video size. Other sources use the mediaData size,
            // or the size measured in onMeasure when hardware decoding is on.
            if (mediaPlayer != null && mediaData.sourceType == MediaData.SourceType.FILE) {
                vWidth = mediaPlayer.getVideoWidth();
                vHeight = mediaPlayer.getVideoHeight();
            } else {
                if (!mediaData.useHWD) {
                    vWidth = mediaData.width;
                    vHeight = mediaData.height;
                } else {
                    vWidth = measuredWidth;
                    vHeight = measuredHeight;
                }
                Logger.d(tag, "onSurfaceTextureSizeChanged", "width=" + vWidth);
                Logger.d(tag, "onSurfaceTextureSizeChanged", "height=" + vHeight);
            }

            // Follows the same scaled-or-fitted choice as this class's own size-change callback.
            if (!useMatrix && scale != 1) {
                layoutScaled(primaryView, scale);
                layoutScaled(secondaryView, scale);
            } else {
                setViewSize(vWidth, vHeight);
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Stops playback, then releases the Surface and the MediaPlayer and clears both
            // fields, so a later file playback needs a new player. For FILE sources stopVideo has
            // already reset the player, so isPlaying is false by then.
            Logger.d(tag, "onSurfaceTextureDestroyed", "releaseMediaPlayer ");
            stopVideo();
            if (mediaPlayer != null) {
                Logger.d(tag, "releaseMediaPlayer", "MediaPlayer - release ");
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Stop playing
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                // Release player resources
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }
    }

    public static class Constants {
        /**
         * Both fields are static, so all instances of the class read and write the same values.
         */
        public static String fps;
        public static String bitrate;

    }
}
