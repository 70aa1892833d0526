/*
 * Kinds of captured image; LIVE is the only one defined here.
 */
package ka;

public enum ImageType {
    LIVE
}
