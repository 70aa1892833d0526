// Part of the stand-in for the device face engine.
package fa;

/** Normal: the face fits the inner oval; Near: the face fits the outer oval. */
public enum ProcessingStage {
    eFL_ProcessingStage_Normal,
    eFL_ProcessingStage_Near
}
