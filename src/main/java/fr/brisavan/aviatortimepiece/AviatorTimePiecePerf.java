/*
 * Times one drawn frame from two timestamps, the start and the end of drawing, and logs the
 * elapsed interval with a running mean over all frames. The caller records start_draw, then
 * end_draw, then calls getResult, which recomputes the mean and logs it.
 */
package fr.brisavan.aviatortimepiece;

import android.util.Log;

public class AviatorTimePiecePerf {
    private static final String TAG = "ATpPerf";
    public static final int start_draw = 0;
    public static final int end_draw = 1;
    /**
     * Indexed by the start_draw and end_draw constants, so only those two slots are valid.
     */
    private long logTime[] = new long[2];
    private double averageTimes[] = new double[2];

    private long sampleCount = 0;

    private String label = "nolabel";

    /**
     * slot must be start_draw or end_draw; each start_draw counts one more sample for the mean.
     */
    public void log(int slot, long timestamp) {
        if (slot == start_draw) {
            sampleCount++;
        }
        this.logTime[slot] = timestamp;
    }

    public void setLabel(String s) {
        this.label = s;
    }

    public void getResult() {
        String str_logTime = new String();
        String str_average = new String();

        // With two slots this runs once, for i equal to 1, so only end minus start is reported and
        // averageTimes[0] stays zero.
        for (int i = 1 ; logTime.length > i ; i ++) {
            str_logTime += String.valueOf(logTime[i] - logTime[i - 1]);
            str_logTime += "; ";
            if (sampleCount > 0) {
                // Running mean, e.g. previous mean 10 over 3 samples and new 14 at sampleCount 4
                // gives (10*3+14)/4 = 11.
                averageTimes[i] = (averageTimes[i] * (sampleCount - 1) + (logTime[i] - logTime[i - 1])) / sampleCount;
                str_average += String.valueOf(averageTimes[i]);
                str_average += "; ";
            }
        }

        Log.v(TAG, label + ": " + str_logTime + " avg: " + str_average);
    }
}
