/*
 * Holds the server URL sets for production, stage and test, each a map from EndPointType to URL,
 * and change() picks one by index. Because EndPoint extends EndPointBase, every URL read through
 * get() passes through its rebase.
 */
package com.jalreza.interstitial;

import com.jalreza.common.Log;

import java.util.ArrayList;

public class EndPoint extends EndPointBase {

    /**
     * These are also list positions in endPoints, so each constant must equal the index its set is
     * added at.
     */
    public final static int PRODUCTION = 0;
    public final static int STAGE = 1;
    public final static int TEST = 2;

    @SuppressWarnings("serial")
    private static final EndPoints endPoints = new EndPoints() {{
        add(PRODUCTION, new EndPoint() {{
            put(EndPointType.AD, "https://ad.adserver.example/video/instl/dist");
            put(EndPointType.INIT, "https://ad.adserver.example/video/init");
            put(EndPointType.INCENTIVE, "https://tr.adserver.example/video/reward/fin");
            put(EndPointType.TRANSITION, "https://tr.adserver.example/video/reward/clk");
            put(EndPointType.IMPRESSION, "https://tr.adserver.example/video/reward/play");
        }});
        add(STAGE, new EndPoint() {{
            put(EndPointType.AD, "https://stage-ad.adserver.example/video/instl/dist");
            put(EndPointType.INIT, "https://stage-ad.adserver.example/video/init");
            put(EndPointType.INCENTIVE, "https://test.adserver.example/imp.gif");
            put(EndPointType.TRANSITION, "https://test.adserver.example/imp.gif");
            put(EndPointType.IMPRESSION, "https://test.adserver.example/imp.gif");
        }});
        add(TEST, new EndPoint() {{
            put(EndPointType.AD, "https://test.adserver.example/test/video_reward/sample_we.php2");
            put(EndPointType.INIT, "https://test.adserver.example/test/video_reward/sample_init.php2");
            put(EndPointType.INCENTIVE, "https://stage-tr.adserver.example/video/instl/fin");
            put(EndPointType.TRANSITION, "https://stage-tr.adserver.example/video/instl/clk");
            put(EndPointType.IMPRESSION, "https://stage-tr.adserver.example/video/instl/play");
        }});
    }};

    private static EndPoints endPoints_;

    public static EndPoint change(int type) {
        // Assigned on the first call and reused afterwards.
        if (endPoints_ == null) {
            endPoints_ = endPoints;
        }

        EndPoint target;

        try {
            // Any index outside 0 to 2 throws here; for example change(5) logs the exception and
            // returns the production set.
            target = endPoints_.get(type);
        } catch (IndexOutOfBoundsException e) {
            Log.d(e);
            target = endPoints_.get(PRODUCTION);
        }

        return target;
    }

    /**
     * Named list type so the sets can be built with double-brace initialisation.
     */
    public static class EndPoints extends ArrayList<EndPoint> {

    }
}
