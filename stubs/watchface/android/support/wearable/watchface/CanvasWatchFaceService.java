/*
 * Stand-in for the watch-face framework of the Wear OS wearable support library, which is not
 * served here. invalidate() asks for a frame as the host does: on the main looper, once for any
 * number of requests, it locks the canvas of the SurfaceHolder given to onCreate, calls onDraw
 * with the surface's frame and posts the canvas.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public abstract Engine onCreateEngine();

    public class Engine extends WatchFaceService.Engine {
        private final Handler drawHandler = new Handler(Looper.getMainLooper());
        private boolean drawPending;

        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                drawPending = false;
                Canvas canvas = surfaceHolder == null ? null : surfaceHolder.lockCanvas();
                if (canvas == null) {
                    return;
                }
                try {
                    onDraw(canvas, surfaceHolder.getSurfaceFrame());
                } finally {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        };

        public void invalidate() {
            if (!drawPending) {
                drawPending = true;
                drawHandler.post(drawFrame);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
