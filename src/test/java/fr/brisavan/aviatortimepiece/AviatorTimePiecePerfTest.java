/*
 * Checks that each draw time is logged under tag ATpPerf with the running mean of the draws so
 * far.
 */
package fr.brisavan.aviatortimepiece;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AviatorTimePiecePerfTest {

    @Test
    public void logsTheDrawTimeAndItsRunningMean() {
        AviatorTimePiecePerf perf = new AviatorTimePiecePerf();
        perf.setLabel("dial");
        // The running means are 10, 10, 10 and then (10 + 10 + 10 + 14) / 4 = 11.0.
        long[] drawTimes = {10, 10, 10, 14};
        for (int i = 0; i < drawTimes.length; i++) {
            perf.log(AviatorTimePiecePerf.start_draw, 1000 * i);
            perf.log(AviatorTimePiecePerf.end_draw, 1000 * i + drawTimes[i]);
            // Each getResult call logs one line, so index 3 holds the fourth draw.
            perf.getResult();
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ATpPerf");
        assertEquals("dial: 10;  avg: 10.0; ", logs.get(0).msg);
        assertEquals("dial: 14;  avg: 11.0; ", logs.get(3).msg);
    }
}
