// Part of the stand-in for the device face engine.
package fa;

/** Guidance the engine gives for a frame. */
public enum FaceMessage {
    eFL_Message_None,
    eFL_Message_FitFaceIntoOval,
    eFL_Message_FollowTheArrow,
    eFL_Message_MoveCloser,
    eFL_Message_MoveAway,
    eFL_Message_CenterFace,
    eFL_Message_HoldStill,
    eFL_Message_TurnHead,
    eFL_Message_lowBrightness
}
