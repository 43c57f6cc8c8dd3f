/*
 * Stand-in for the watch-face framework of the Wear OS wearable support library, which is not
 * served here. The watch's host tells an Engine its state through these handlers; the Engine
 * keeps what isVisible(), isInAmbientMode() and getPeekCardPosition() answer.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class WatchFaceService extends Service {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final int INTERRUPTION_FILTER_NONE = 3;

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, so nothing binds; the library's WatchFaceService, a WallpaperService, returns
        // the binder through which the system drives its engine.
        return null;
    }

    public abstract class Engine {
        SurfaceHolder surfaceHolder;
        private boolean visible;
        private boolean inAmbientMode;
        private final Rect peekCardPosition = new Rect();

        public void onCreate(SurfaceHolder holder) {
            surfaceHolder = holder;
        }

        public void onDestroy() {
        }

        /**
         * The style is dropped, where the library hands it to the system UI.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
            peekCardPosition.set(rect);
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        public Rect getPeekCardPosition() {
            return peekCardPosition;
        }
    }
}
