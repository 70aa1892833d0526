package y9;

import androidx.fragment.app.FragmentActivity;

import ca.VideoEncoder;

/** Camera, recording and session state shared by the capture screens. */
public abstract class BaseCameraActivity extends FragmentActivity {
    protected CameraFragment cameraFragment;
    protected VideoEncoder videoEncoder;
    protected boolean encoderReady;
    protected SessionHolder sessionHolder;
    protected int retryCount;
    protected int resultCode;
    protected boolean recordLiveness = true;
    protected boolean useDetector;
    protected int livenessState;
    protected String apiKey;

    /** Ends the session's recording and sets the activity result. */
    protected void completeSession() {
        stopRecording();
        // Uses whatever resultCode holds at this point, so set it before calling.
        this.setResult(this.resultCode);
    }

    protected void prepareRecording() {
        // Needs an opened camera; the frame size is 0 until the first open.
        this.videoEncoder.prepare(this.cameraFragment.getFrameWidth(), this.cameraFragment.getFrameHeight());
    }

    protected void handlePreviewFrame(byte[] frame) {
        // While recording, frames go to the encoder and readiness is not touched.
        if (this.videoEncoder != null && this.videoEncoder.isRecording()) {
            this.videoEncoder.addFrame(frame);
        } else if (this.recordLiveness) {
            // The camera runs and no recording is open: the next session may record.
            this.encoderReady = true;
        }
    }

    protected void releaseResources() {
        stopRecording();
        // prepareRecording needs a new encoder after this.
        this.videoEncoder = null;
    }

    private void stopRecording() {
        // Only an encoder that is recording is stopped, so repeated calls do nothing more.
        if (this.videoEncoder != null && this.videoEncoder.isRecording()) {
            this.videoEncoder.stop();
        }
    }
}
