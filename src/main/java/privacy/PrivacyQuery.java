/*
 * Pairs a PrivacyResult with the regions to mask; SessionManager leaves regions null for
 * WholeScreen answers and fills a list for Regions answers.
 */
package privacy;

import java.util.List;

/**
 * The answer of SessionManager.query for one frame.
 */
public final class PrivacyQuery {
    public final PrivacyResult result;
    // Null or empty when nothing is to be masked.
    public final List<PrivacyRegion> regions;

    public PrivacyQuery(PrivacyResult result, List<PrivacyRegion> regions) {
        this.result = result;
        this.regions = regions;
    }
}
