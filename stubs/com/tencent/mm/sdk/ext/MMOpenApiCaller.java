/*
 * Stand-in for WeChat's sport API as the WeChat app answers it, which no registry serves. The API
 * level and the sport config's return code are the phone's state, set by a run or a test; with no
 * WeChat the level is 0. setSportStep keeps what it is sent, so that a run can read it.
 */
package com.tencent.mm.sdk.ext;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MMOpenApiCaller {
    /** WeChat's API level; 0 when WeChat is not on the phone. */
    public static int apiLevel = 0;
    /** What getSportConfig returns. */
    public static int sportConfigRetCode = 1;
    /** What setSportStep was sent: {time in seconds, steps} each. */
    public static final List<long[]> sentSteps = new ArrayList<>();

    public static class MMResult {
        public int retCode;
    }

    public static int getMMApiLevel(Context context) {
        return apiLevel;
    }

    public static MMResult getSportConfig(Context context, String appId) {
        MMResult result = new MMResult();
        result.retCode = sportConfigRetCode;
        return result;
    }

    /** Returns 1 when WeChat took the steps, 0 when there is no WeChat to take them. */
    public static int setSportStep(Context context, String appId, long time, long step, int type) {
        if (apiLevel == 0) {
            return 0;
        }
        sentSteps.add(new long[] {time, step});
        return 1;
    }
}
