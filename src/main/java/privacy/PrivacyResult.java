package privacy;

/**
 * What ScreenCapture does with a frame after asking the session for its secure elements.
 */
public enum PrivacyResult {
    // Nothing of the frame may be shown: the blank frame replaces it.
    WholeScreen,
    // Mask the query's regions, if any.
    Regions
}
