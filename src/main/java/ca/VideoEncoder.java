package ca;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import ba.Logger;
import java.io.File;
import java.nio.ByteBuffer;

/** Records NV21 preview frames into an H.264 MP4 file; everything but the callback runs on the caller's thread. */
public final class VideoEncoder {
    public interface Callback {
        void onFinished(int status, String outputPath);
    }

    private static final int FPS = 30;
    private static final long TIMEOUT_US = 10_000;

    private final String prefix;
    private final File dir;
    private int width;
    private int height;
    private String outputPath;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int track;
    private boolean muxerStarted;
    private boolean recording;
    private boolean failed;
    private long frameCount;
    private byte[] nv12;
    private Callback callback;

    public VideoEncoder(Context context, boolean videoEnabled, String dir) {
        this.prefix = videoEnabled ? "video_" : "liveness_";
        this.dir = new File(dir);
        this.dir.mkdirs();
    }

    public void prepare(int width, int height) {
        this.width = width;
        this.height = height;
        this.nv12 = new byte[width * height * 3 / 2];
        this.outputPath = new File(dir, prefix + System.currentTimeMillis() + ".mp4").getPath();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.error(e);
            failed = true;
        }
    }

    public void start(Callback callback) {
        this.callback = callback;
        if (failed) {
            release();
            return;
        }
        codec.start();
        recording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public void addFrame(byte[] nv21) {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // NV21 stores V before U in the interleaved chroma plane; the encoder wants U first.
                int ySize = width * height;
                System.arraycopy(nv21, 0, nv12, 0, ySize);
                for (int i = ySize; i + 1 < nv12.length; i += 2) {
                    nv12[i] = nv21[i + 1];
                    nv12[i + 1] = nv21[i];
                }
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(nv12);
                codec.queueInputBuffer(index, 0, nv12.length, frameCount++ * 1_000_000L / FPS, 0);
            }
            drain(false);
        } catch (Exception e) {
            Logger.error(e);
            failed = true;
        }
    }

    public void stop() {
        recording = false;
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, frameCount * 1_000_000L / FPS, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        } catch (Exception e) {
            Logger.error(e);
            failed = true;
        }
        release();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Moves encoded output into the muxer; at the end of stream waits (bounded) for the last buffer. */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                tries++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                // Codec config data already travels in the output format.
                if (info.size > 0 && muxerStarted && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Stops and releases codec and muxer, then posts the result to the main looper. */
    private void release() {
        try {
            if (codec != null) {
                codec.stop();
            }
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (Exception e) {
            Logger.error(e);
            failed = true;
        }
        if (codec != null) {
            codec.release();
        }
        if (muxer != null) {
            muxer.release();
        }
        int status = failed || !muxerStarted ? -1 : 0;
        new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(status, outputPath));
    }
}
