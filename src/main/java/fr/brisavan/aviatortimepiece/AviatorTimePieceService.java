/*
 * Draws an analog watch face on a Wear OS canvas: a dial with minute, hour and battery scales,
 * hour, minute and second hands, a battery gauge hand and a weekday and date window. The engine
 * caches bitmaps for the backgrounds, the date window and the battery hand, rebuilds the hand
 * layers on every frame, and stacks them all in onDraw. Geometry comes from integer resources in
 * design units, multiplied by per-axis scale factors, and radial lengths are pulled in where they
 * would reach into a flat bottom inset. Static fields set by updateFPS, updateForceAmbient and
 * Data Layer config changes are read back on the next frame. A handler redraws at the chosen frame
 * rate while the face is visible and interactive; in ambient mode, redraws come from onTimeTick.
 */
package fr.brisavan.aviatortimepiece;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Analog watch face with seconds. In ambient mode, the seconds aren't displayed. On devices with
 * low-bit ambient mode, the paints are drawn without anti-aliasing in ambient mode.
 */

public class AviatorTimePieceService extends CanvasWatchFaceService {
    /**
     * Every log call, the perf timing, the red debug outlines, the debug text and the forced chin
     * size in onApplyWindowInsets are gated on Log.isLoggable with this tag. Raising the tag's log
     * level to DEBUG therefore changes what is drawn, not only what is logged.
     */
    private static final String TAG = "ATpWearableService";

    /**
     * Update rate in frames per second in interactive mode.
     * FPS is the effective Frame per second
     * INTERACTIVE_UPDATE_RATE_MS is the period to make them pulse
     * insure that between them there is an integer ratio
     */
    private static long FPS = 1;
    /**
     * updateFPS derives this from FPS as 1000 / FPS in long division, so a rate that does not
     * divide 1000 is truncated: FPS 3 gives 333 ms. Both fields are static, so every engine shares
     * them, and the handler reads this period each time it schedules the next frame.
     */
    private static long INTERACTIVE_UPDATE_RATE_MS = 1000;

    /**
     * Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. The result is level / scale as a rounded percentage: level 37 with
     * scale 50 gives 74. It returns 0 when either extra is missing. onDraw calls this on every
     * frame to decide whether the cached battery hand must be redrawn.
     */
    public int getBatteryLevel() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 0;
        }

        return Math.round(((float) level / scale) * 100.0f);
    }

    /**
     * The accent color, parsed once at class load and replaced by setColorTouch when a new string
     * parses. It colors the top segment of the second hand, the inner ticks, the inner labels and
     * the low-battery part of the gauge.
     */
    private static int colorTouch = Color.parseColor("#ffff00");
    /**
     * A pending accent color string. When it is non-null, onDraw passes it to setColorTouch on the
     * next frame and then sets it back to null. onCreate seeds it with the resource default, so
     * the first frame gives the accent paints their color.
     */
    public static String newColorTouch;

    /**
     * When true, the interactive face is drawn with the flat background and the ambient paint
     * styles, but the second hand, the handler timer and the anti-aliasing still follow the real
     * mode. shouldTimerBeRunning does not look at this flag.
     */
    private static Boolean forceAmbient = false;

    /**
     * b must be positive, because 0 makes the long division throw ArithmeticException. A message
     * that is already queued keeps its old delay. The new period applies from the next reschedule,
     * and onDraw rounds seconds with the new FPS from the next frame on.
     */
    public static void updateFPS(int b) {
        FPS = b;
        INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1) / FPS;
    }

    /**
     * Nothing is restyled here. The method raises two static flags that the next onDraw consumes:
     * paintsNeedsUpdate makes it call setPaints, and interactiveBgNeedsUpdate forces the
     * interactive background to be rebuilt. Because it only sets flags, onCreate can call it
     * before any Paint exists.
     */
    public static void updateForceAmbient(boolean f) {
        forceAmbient = f;
        paintsNeedsUpdate = true;
        interactiveBgNeedsUpdate = true;
    }

    /**
     * Drawn at (100, 70) with the debug paint, and only while DEBUG logging is on for TAG. The
     * "msg" config key sets it, wrapped in double dashes.
     */
    public static String debugMsg = "";

    /**
     * These flags are static and shared by all engines, and the first engine to draw after they
     * are raised clears them.
     */
    private static Boolean paintsNeedsUpdate = false;
    private static Boolean interactiveBgNeedsUpdate = false;

    /**
     * Each call builds a fresh Engine with its own paints, caches and client. The static fields
     * above are still shared between engines.
     */
    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * The surface engine. onCreate builds the paints, paths and perf timers. onPropertiesChanged
     * and onAmbientModeChanged restyle and drop caches. onDraw composes the layers. The engine is
     * also the Data Layer listener and the connection callback for its own GoogleApiClient, so
     * config changes reach the face while it is connected.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        /**
         * A Handler built with no arguments is bound to the looper of the thread that constructs
         * the engine. Each MSG_UPDATE_TIME forces a redraw and, while shouldTimerBeRunning holds,
         * queues the next message; updateTimer starts the chain and onDestroy removes it.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "updating time");
                        }
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // The delay runs to the next multiple of the period in wall-clock
                            // time, so frames land on period boundaries, which matches the seconds
                            // rounding in onDraw. For example, at 12,345,678 ms with a 250 ms
                            // period the remainder is 178, so the next frame comes in 72 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
        /**
         * Registered only while the face is visible. It moves mCalendar to the new default zone
         * and redraws, so the hands jump at once instead of waiting for the next tick.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };
        /**
         * Timing helpers, each labelled for one layer. They are only called inside DEBUG-logging
         * checks.
         */
        AviatorTimePiecePerf perf_background, perf_hands, perf_dial, perf_batterylvl, perf_hour, perf_minute, perf_second;

        Resources resources;

        /**
         * The battery percentage that the cached mBatteryIndicatorBitmap shows, written by
         * drawBatteryHand. onDraw drops the bitmap when the current level differs from it.
         */
        int mDisplayBattLevel;
        Paint mBackgroundPaint, mHourPaint, mHourPaintStroke, mMinutePaint, mMinutePaintStroke, mPhosphorescentPaint,
                mSecondPaint, mBatteryPaint, mBatteryCenterPaint, mSecondTopPaint, mSecondShadowPaint, mBatteryPin,
                mTickOuterQuarter, mTickOuterTenth, mTickOuterMinute, mOuterTextPaint, mInnerTextPaint,
                mCenterHand, mTickInner, mHighNoonPaint, mCenterPin, mDateRectFillPaint, mDateRectStrokePaint,
                mDateTextPaint, mPeekCardPaint, mBatteryDial, mBatteryDialRed, mDebugPaint;
        boolean mMute;
        Calendar mCalendar, mDisplayDate;
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Each Path is reset at the start of the method that builds it, so paths carry no state
         * between frames. mPhosphorescentPath is shared by the hour and minute hands, and each
         * method rebuilds and draws it before returning.
         */
        Path mMinuteHandPath, mHourHandPath, mSecondHandPath, mPhosphorescentPath, mHighNoonPath, mBatteryPath;
        /**
         * A null bitmap means "rebuild on the next frame". onDraw rebuilds the backgrounds when
         * their size no longer matches the bounds, and setColorTouch, setPaints and
         * onPropertiesChanged null the caches whose paints they change.
         */
        Bitmap mBackgroundScaledAmbientBitmap, mBackgroundScaledInteractiveBitmap, mDateIndicatorBitmap, mPeekCardMaskBitmap, mBatteryIndicatorBitmap;
        boolean mLowBitAmbient;
        boolean mBurnInProtection;
        boolean mIsRound;
        /**
         * Read with Calendar.DAY_OF_WEEK - 1, so the resource array needs seven entries in
         * Calendar order, with Sunday at index 0.
         */
        String mWeekDays[];
        /**
         * scaleFactors holds [pixels per design unit across, pixels per design unit down, (height
         * - 2 * chin) / height], and centerPositions holds the center pixel [x, y]. Both stay null
         * until onDraw fills them, and are not recomputed after that.
         */
        Float scaleFactors[] = new Float[3], centerPositions[] = new Float[2];
        /**
         * mChinSize is the bottom inset in pixels. The small ints x, y, c, sin and cos are only
         * index names into scaleFactors, centerPositions and trigoCalc; a second-hand angle, for
         * instance, is read as trigoCalc[sin].
         */
        int mChinSize, x = 0, y = 1, c = 2, sin = 0, cos = 1;
        /**
         * Scratch space for the sine and cosine of the current hand angle. Each hand method
         * overwrites it before use, so no value survives between calls.
         */
        Float trigoCalc[] = new Float[2];

        /**
         * Handler message id for updating the time periodically in interactive mode.
         */
        static final int MSG_UPDATE_TIME = 0;

        /**
         * The client is built with the engine but not connected here. onVisibilityChanged connects
         * it, onConnected adds the data listener and loads the config, and going invisible removes
         * the listener and disconnects.
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(AviatorTimePieceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();


        /**
         * The paints are touched in finally, so they must already exist; onDraw is the only
         * caller. When parsing fails, the method returns early but the finally block still runs,
         * re-applying the previous colorTouch and dropping both background caches. The backgrounds
         * are dropped because drawDial paints mTickInner, mInnerTextPaint and mBatteryDialRed into
         * them.
         */
        public void setColorTouch(String newColorString) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "setColorTouch: " + newColorString);
            }

            try {
                colorTouch = Color.parseColor(newColorString);
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "could not set new color: " + newColorString + " -> " + e.toString());
                }
                return;
            } finally {
                mSecondTopPaint.setColor(colorTouch);
                mTickInner.setColor(colorTouch);
                mInnerTextPaint.setColor(colorTouch);
                mBatteryDialRed.setColor(colorTouch);
                mBackgroundScaledAmbientBitmap = null;
                mBackgroundScaledInteractiveBitmap = null;
                invalidate();
            }
        }

        /**
         * The bottom system inset is read as the chin height in pixels. Under DEBUG logging the
         * value is replaced with 30, whatever the insets say. scaleFactors[c] is computed only
         * once, when onDraw first finds the centers null, so it uses the chin height known at that
         * moment.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                mChinSize = 30;
                Log.d(TAG, "mIsRound: " + mIsRound);
                Log.d(TAG, "mChinSize: " + mChinSize);
            }
        }


        /**
         * The order of steps matters: every Paint must exist before setPaints and setAntiAliasing,
         * which dereference all of them. newColorTouch must be seeded so that the first onDraw
         * colors the accent paints that are given no color here.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);
            // Short, translucent peek cards; the background is shown behind interruptive cards
            // only; the system clock is hidden; the status and hotword indicators are centered;
            // and no view protection is drawn behind them.
            setWatchFaceStyle(new WatchFaceStyle.Builder(AviatorTimePieceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setShowSystemUiTime(false)
                    .setStatusBarGravity(Gravity.CENTER)
                    .setHotwordIndicatorGravity(Gravity.CENTER)
                    .setViewProtection(0)
                    .build());
            resources = AviatorTimePieceService.this.getResources();

            // Resource defaults for the frame rate and the forced flat mode; config values that
            // arrive over the Data Layer override them later.
            updateFPS(resources.getInteger(R.integer.setting_bps_int_default));
            updateForceAmbient(resources.getBoolean(R.bool.setting_force_flat_default));

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(resources.getColor(R.color.background));
            mBackgroundPaint.setStyle(Paint.Style.FILL);

            mHourPaint = new Paint();
            mHourPaint.setStrokeCap(Paint.Cap.ROUND);

            mHourPaintStroke = new Paint();
            mHourPaintStroke.setStrokeCap(Paint.Cap.ROUND);
            mHourPaintStroke.setStyle(Paint.Style.STROKE);

            mMinutePaint = new Paint();
            mMinutePaint.setStrokeCap(Paint.Cap.ROUND);

            mMinutePaintStroke = new Paint();
            mMinutePaintStroke.setStrokeCap(Paint.Cap.ROUND);
            mMinutePaintStroke.setStyle(Paint.Style.STROKE);

            mPhosphorescentPaint = new Paint();
            mPhosphorescentPaint.setColor(resources.getColor(R.color.phosphorescent));
            mPhosphorescentPaint.setStrokeCap(Paint.Cap.ROUND);
            mPhosphorescentPaint.setStyle(Paint.Style.FILL);

            mSecondPaint = new Paint();
            mSecondPaint.setStyle(Paint.Style.STROKE);
            mSecondPaint.setStrokeCap(Paint.Cap.ROUND);

            // No color is set here. mSecondTopPaint, mTickInner, mInnerTextPaint and
            // mBatteryDialRed get their color only from setColorTouch, on the first frame.
            mSecondTopPaint = new Paint();
            mSecondTopPaint.setStyle(Paint.Style.STROKE);
            mSecondTopPaint.setStrokeCap(Paint.Cap.ROUND);

            mSecondShadowPaint = new Paint();
            mSecondShadowPaint.setStyle(Paint.Style.STROKE);
            mSecondShadowPaint.setStrokeCap(Paint.Cap.ROUND);

            mCenterHand = new Paint();

            mCenterPin = new Paint();
            mCenterPin.setStyle(Paint.Style.FILL);

            mDateRectFillPaint = new Paint();
            mDateRectFillPaint.setStyle(Paint.Style.FILL);

            mDateRectStrokePaint = new Paint();
            mDateRectStrokePaint.setStyle(Paint.Style.STROKE);

            mDateTextPaint = new Paint();
            mDateTextPaint.setColor(resources.getColor(R.color.date_text));
            mDateTextPaint.setTextAlign(Paint.Align.CENTER);

            mBatteryPaint = new Paint();
            mBatteryPaint.setStrokeCap(Paint.Cap.BUTT);

            mBatteryPin = new Paint();
            mBatteryPin.setStyle(Paint.Style.FILL);

            // Its style, FILL or STROKE, is chosen by setPaints, and its stroke width only matters
            // when it is stroked.
            mHighNoonPaint = new Paint();
            mHighNoonPaint.setColor(resources.getColor(R.color.tick_outer));
            mHighNoonPaint.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_minute_width_ambient));
            mHighNoonPaint.setStrokeCap(Paint.Cap.BUTT);

            mTickOuterQuarter = new Paint();
            mTickOuterQuarter.setColor(resources.getColor(R.color.tick_outer));
            mTickOuterQuarter.setStyle(Paint.Style.STROKE);
            mTickOuterQuarter.setStrokeCap(Paint.Cap.BUTT);

            mTickOuterTenth = new Paint();
            mTickOuterTenth.setColor(resources.getColor(R.color.tick_outer));
            mTickOuterTenth.setStyle(Paint.Style.STROKE);
            mTickOuterTenth.setStrokeCap(Paint.Cap.BUTT);

            mTickOuterMinute = new Paint();
            mTickOuterMinute.setColor(resources.getColor(R.color.tick_outer));
            mTickOuterMinute.setStyle(Paint.Style.STROKE);
            mTickOuterMinute.setStrokeCap(Paint.Cap.BUTT);

            mOuterTextPaint = new Paint();
            mOuterTextPaint.setColor(resources.getColor(R.color.tick_outer));
            mOuterTextPaint.setTextAlign(Paint.Align.CENTER);

            mTickInner = new Paint();
            mTickInner.setStrokeWidth(resources.getDimension(R.dimen.tick_inner_width));
            mTickInner.setStyle(Paint.Style.STROKE);
            mTickInner.setStrokeCap(Paint.Cap.BUTT);

            mInnerTextPaint = new Paint();
            mInnerTextPaint.setTextAlign(Paint.Align.CENTER);

            // The gauge arc and ticks drawn above the red limit; mBatteryDialRed below carries the
            // accent color for levels under that limit.
            mBatteryDial = new Paint();
            mBatteryDial.setColor(resources.getColor(R.color.battery_dial));
            mBatteryDial.setStrokeWidth(resources.getDimension(R.dimen.battery_dial));
            mBatteryDial.setStyle(Paint.Style.STROKE);
            mBatteryDial.setStrokeCap(Paint.Cap.ROUND);

            mBatteryDialRed = new Paint();
            mBatteryDialRed.setStrokeWidth(resources.getDimension(R.dimen.battery_dial));
            mBatteryDialRed.setStyle(Paint.Style.STROKE);
            mBatteryDialRed.setStrokeCap(Paint.Cap.ROUND);

            // The peek card mask paint gets its gradient shader on the first call to
            // drawPeekCardMask.
            mPeekCardPaint = new Paint();
            mPeekCardPaint.setStyle(Paint.Style.FILL);

            mBatteryCenterPaint = new Paint();
            mBatteryCenterPaint.setColor(resources.getColor(R.color.hand_battery));

            // mCalendar is set to the current time on every frame, while mDisplayDate keeps the
            // day the cached date bitmap was drawn for.
            mCalendar = Calendar.getInstance();
            mDisplayDate = Calendar.getInstance();
            mWeekDays = resources.getStringArray(R.array.days_of_week);

            mDebugPaint = new Paint();
            mDebugPaint.setColor(Color.RED);
            mDebugPaint.setStrokeWidth(1);
            mDebugPaint.setStyle(Paint.Style.STROKE);
            // The debug paint loads its font from the app assets; a missing asset makes
            // createFromAsset fail here, during engine creation.
            mDebugPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
            mDebugPaint.setTextSize(7);

            // setPaints reads isInAmbientMode and the static forceAmbient value that was set just
            // above, so the first styling already follows the default flat setting.
            setPaints();

            AviatorTimePieceService.newColorTouch = resources.getString(R.string.setting_color_touch_value_default);
            // Anti-aliasing starts on; onAmbientModeChanged turns it off in ambient mode only on
            // low-bit displays.
            setAntiAliasing(true);

            mMinuteHandPath = new Path();
            mHourHandPath = new Path();
            mSecondHandPath = new Path();
            mPhosphorescentPath = new Path();
            mHighNoonPath = new Path();
            mBatteryPath = new Path();

            // Each timer is created with a label for the layer it measures; they are only used
            // under DEBUG logging.
            perf_background = new AviatorTimePiecePerf();
            perf_background.setLabel("background");
            perf_hands = new AviatorTimePiecePerf();
            perf_hands.setLabel("handslayer");
            perf_dial = new AviatorTimePiecePerf();
            perf_dial.setLabel("dial");
            perf_batterylvl = new AviatorTimePiecePerf();
            perf_batterylvl.setLabel("batterylvl");
            perf_hour = new AviatorTimePiecePerf();
            perf_hour.setLabel("hourhand");
            perf_minute = new AviatorTimePiecePerf();
            perf_minute.setLabel("minutehand");
            perf_second = new AviatorTimePiecePerf();
            perf_second.setLabel("secondhand");
        }

        @Override
        public void onDestroy() {
            // Removing the queued message ends the redraw chain, because handleMessage is the only
            // place that queues the next one.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both properties default to false when the platform does not report them. They choose
            // the paint set in setPaints and whether the pin is drawn in ambient mode.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);

            // Drops the date, ambient background and battery bitmaps so they are redrawn for the
            // new properties. The interactive background cache is kept.
            mDateIndicatorBitmap = null;
            mBackgroundScaledAmbientBitmap = null;
            mBatteryIndicatorBitmap = null;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient + ", Burn In Protection ambient = " + mBurnInProtection);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }
            // In ambient mode the handler is stopped, so this per-minute tick is what moves the
            // hands.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            // Paints are restyled before invalidate so the frame for the new mode already uses the
            // new style. setPaints also drops the date and battery bitmaps.
            setPaints();

            // Only low-bit displays lose anti-aliasing in ambient mode; other displays keep it in
            // both modes.
            if (mLowBitAmbient) {
                setAntiAliasing(!inAmbientMode);
            }

            invalidate();

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }


        /**
         * Chooses one of three styles. Interactive applies when neither the real mode nor
         * forceAmbient is ambient. The burn-in style needs the watch to be really ambient with
         * burn-in protection. Every other case, including forced flat mode on an interactive
         * screen, gets the plain ambient widths. Colors, stroke widths, fills and typefaces
         * change, and the method ends by dropping the caches drawn with these paints.
         */
        public void setPaints() {
            boolean inAmbient = isInAmbientMode();

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "setPaints: inAmbientMode = " + inAmbient + ", forceAmbient = " + forceAmbient + ", low-bit ambient = " + mLowBitAmbient + ", Burn In Protection = " + mBurnInProtection);
            }

            // forceAmbient counts here, so forced flat mode takes the ambient branch even while
            // the screen is interactive.
            if (!inAmbient && !forceAmbient) {
                // Interactive Mode

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "setPaints: set Interactive settings");
                }

                mHourPaint.setColor(resources.getColor(R.color.hand_hour_fill));
                mHourPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_hour_stroke_width));
                mHourPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Shadow layers are added only in interactive mode; the ambient branch clears them
                // on every paint that has one.
                mHourPaint.setShadowLayer(1, 1, 1, resources.getColor(R.color.shadow));

                mHourPaintStroke.setColor(resources.getColor(R.color.hand_hour_stroke));
                mHourPaintStroke.setStrokeWidth(resources.getDimension(R.dimen.hand_hour_stroke_width));

                mMinutePaint.setColor(resources.getColor(R.color.hand_minute_fill));
                mMinutePaint.setStrokeWidth(resources.getDimension(R.dimen.hand_minute_stroke_width));
                mMinutePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMinutePaint.setShadowLayer(2, 2, 2, resources.getColor(R.color.shadow));

                mMinutePaintStroke.setColor(resources.getColor(R.color.hand_minute_stroke));
                mMinutePaintStroke.setStrokeWidth(resources.getDimension(R.dimen.hand_minute_stroke_width));

                mSecondPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));
                mSecondPaint.setColor(resources.getColor(R.color.hand_second));

                mSecondTopPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));

                mSecondShadowPaint.setColor(resources.getColor(R.color.hand_second));
                mSecondShadowPaint.setShadowLayer(3, 3, 3, resources.getColor(R.color.shadow));
                mSecondShadowPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));

                mCenterHand.setColor(resources.getColor(R.color.hand_second));
                mCenterHand.setStyle(Paint.Style.FILL);
                mCenterHand.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));

                mCenterPin.setColor(resources.getColor(R.color.hand_pin));

                mDateRectFillPaint.setColor(resources.getColor(R.color.date_fill));
                mDateRectStrokePaint.setColor(resources.getColor(R.color.date_stroke));
                mDateRectStrokePaint.setStrokeWidth(resources.getDimension(R.dimen.date_stroke_width));
                // Typefaces are loaded from the assets on each call, so every restyle loads the
                // font files again.
                mDateTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));

                mBatteryPaint.setColor(resources.getColor(R.color.hand_battery));
                mBatteryPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_battery_stroke_width));
                mBatteryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mBatteryPaint.setShadowLayer(1, 1, 1, resources.getColor(R.color.shadow));

                mBatteryPin.setColor(resources.getColor(R.color.hand_battery_pin));
                mBatteryDial.setStrokeWidth(resources.getDimension(R.dimen.battery_dial));
                mBatteryDialRed.setStrokeWidth(resources.getDimension(R.dimen.battery_dial));

                // In interactive mode the noon dot and triangle are filled; with burn-in
                // protection they are only outlined.
                mHighNoonPaint.setStyle(Paint.Style.FILL);

                mTickOuterQuarter.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_quarter_width));
                mTickOuterTenth.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_tenth_width));
                mTickOuterMinute.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_minute_width));
                mOuterTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf"));

                mTickInner.setStrokeWidth(resources.getDimension(R.dimen.tick_inner_width));
                mInnerTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf"));
            } else {
                // Ambient Mode

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "setPaints: set Ambient common settings");
                }

                // Colors shared by both ambient styles are set first. Each sub-branch then sets
                // only the widths and fonts that differ.
                mDateRectFillPaint.setColor(resources.getColor(R.color.date_fill_ambient));
                mDateRectStrokePaint.setColor(Color.WHITE);

                mHourPaint.setColor(resources.getColor(R.color.hand_hour_fill_ambient));
                mHourPaint.clearShadowLayer();
                // FILL without a stroke leaves the open tip and shaft subpaths of the hand path
                // invisible for this paint; in ambient mode drawHourHand also strokes them with
                // mHourPaintStroke.
                mHourPaint.setStyle(Paint.Style.FILL);
                mHourPaintStroke.setColor(resources.getColor(R.color.hand_hour_stroke_ambient));

                mMinutePaint.setColor(resources.getColor(R.color.hand_minute_fill_ambient));
                mMinutePaint.clearShadowLayer();
                mMinutePaint.setStyle(Paint.Style.FILL);
                mMinutePaintStroke.setColor(resources.getColor(R.color.hand_minute_stroke_ambient));

                mSecondPaint.setColor(resources.getColor(R.color.hand_second_ambient));
                mSecondShadowPaint.setColor(resources.getColor(R.color.hand_second_ambient));
                mSecondShadowPaint.clearShadowLayer();
                mCenterHand.setColor(resources.getColor(R.color.hand_second_ambient));
                // In ambient mode the center disc of the second hand becomes an outline.
                // drawSecondHand is called only in interactive mode, so this matters for forced
                // flat mode.
                mCenterHand.setStyle(Paint.Style.STROKE);

                mBatteryPaint.setColor(resources.getColor(R.color.hand_battery_ambient));
                mBatteryPaint.clearShadowLayer();
                mBatteryPaint.setStyle(Paint.Style.STROKE);

                // Needs real ambient mode, not just forceAmbient, so forced flat mode never gets
                // the burn-in widths. This branch does not set the pin colors, and onDraw does not
                // draw the center pin in ambient mode with burn-in protection.
                if (mBurnInProtection && inAmbient) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "setPaints: set Ambient with Burn-in protection settings");
                    }

                    // Burn-in widths come from separate dimension resources; lines are expected to
                    // be thinner, so fewer pixels stay lit.
                    mHourPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_hour_stroke_width_burnin));
                    mHourPaintStroke.setStrokeWidth(resources.getDimension(R.dimen.hand_hour_stroke_width_burnin));

                    mMinutePaint.setStrokeWidth(resources.getDimension(R.dimen.hand_minute_stroke_width_burnin));
                    mMinutePaintStroke.setStrokeWidth(resources.getDimension(R.dimen.hand_minute_stroke_width_burnin));

                    mSecondPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width_burnin));
                    mSecondShadowPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width_burnin));
                    mSecondTopPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width_burnin));
                    mCenterHand.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width_burnin));
                    mDateRectStrokePaint.setStrokeWidth(resources.getDimension(R.dimen.date_stroke_width_burnin));
                    mDateTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf"));

                    mBatteryPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_battery_stroke_width_burnin));
                    mBatteryDial.setStrokeWidth(resources.getDimension(R.dimen.battery_dial_burnin));
                    mBatteryDialRed.setStrokeWidth(resources.getDimension(R.dimen.battery_dial_burnin));

                    mHighNoonPaint.setStyle(Paint.Style.STROKE);
                    mTickOuterQuarter.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_quarter_width_ambient));
                    mTickOuterTenth.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_tenth_width_ambient));
                    mTickOuterMinute.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_minute_width_ambient));
                    mOuterTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf"));

                    mTickInner.setStrokeWidth(resources.getDimension(R.dimen.tick_inner_width_ambient));
                    mInnerTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf"));
                } else {
                    // Plain ambient mode reuses the interactive widths and fonts but keeps the
                    // ambient colors from above, and gives the center pin its ambient color.
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "setPaints: set Ambient without Burn-in protection settings");
                    }

                    mHourPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_hour_stroke_width));
                    mHourPaintStroke.setStrokeWidth(resources.getDimension(R.dimen.hand_hour_stroke_width));

                    mMinutePaint.setStrokeWidth(resources.getDimension(R.dimen.hand_minute_stroke_width));
                    mMinutePaintStroke.setStrokeWidth(resources.getDimension(R.dimen.hand_minute_stroke_width));

                    mSecondPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));
                    mSecondShadowPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));
                    mSecondTopPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));
                    mCenterHand.setStrokeWidth(resources.getDimension(R.dimen.hand_second_stroke_width));
                    mCenterPin.setColor(resources.getColor(R.color.hand_pin_ambient));

                    mBatteryPaint.setStrokeWidth(resources.getDimension(R.dimen.hand_battery_stroke_width));
                    mDateRectStrokePaint.setStrokeWidth(resources.getDimension(R.dimen.date_stroke_width));
                    mDateTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));

                    mBatteryPin.setColor(resources.getColor(R.color.hand_battery_pin));
                    mBatteryDial.setStrokeWidth(resources.getDimension(R.dimen.battery_dial));
                    mBatteryDialRed.setStrokeWidth(resources.getDimension(R.dimen.battery_dial));

                    mHighNoonPaint.setStyle(Paint.Style.FILL);
                    mTickOuterQuarter.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_quarter_width));
                    mTickOuterTenth.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_tenth_width));
                    mTickOuterMinute.setStrokeWidth(resources.getDimension(R.dimen.tick_outer_minute_width));
                    mOuterTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf"));

                    mTickInner.setStrokeWidth(resources.getDimension(R.dimen.tick_inner_width));
                    mInnerTextPaint.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf"));
                }
            }

            // The date and battery bitmaps are drawn with these paints, so they are rebuilt on the
            // next frame. The background caches are not cleared here; updateForceAmbient and
            // setColorTouch request those rebuilds.
            mDateIndicatorBitmap = null;
            mBatteryIndicatorBitmap = null;
        }

        /**
         * Applies the same anti-alias flag to every Paint field in the engine, so a paint added
         * later must be added here to follow low-bit ambient mode.
         */
        public void setAntiAliasing(boolean mode) {
            mHourPaint.setAntiAlias(mode);
            mHourPaintStroke.setAntiAlias(mode);
            mPhosphorescentPaint.setAntiAlias(mode);
            mMinutePaint.setAntiAlias(mode);
            mMinutePaintStroke.setAntiAlias(mode);
            mSecondPaint.setAntiAlias(mode);
            mSecondTopPaint.setAntiAlias(mode);
            mSecondShadowPaint.setAntiAlias(mode);
            mCenterPin.setAntiAlias(mode);
            mCenterHand.setAntiAlias(mode);
            mDateTextPaint.setAntiAlias(mode);
            mDateRectStrokePaint.setAntiAlias(mode);
            mDateRectFillPaint.setAntiAlias(mode);
            mBatteryPaint.setAntiAlias(mode);
            mBatteryCenterPaint.setAntiAlias(mode);
            mBatteryPin.setAntiAlias(mode);
            mTickOuterQuarter.setAntiAlias(mode);
            mTickOuterTenth.setAntiAlias(mode);
            mTickOuterMinute.setAntiAlias(mode);
            mTickInner.setAntiAlias(mode);
            mOuterTextPaint.setAntiAlias(mode);
            mInnerTextPaint.setAntiAlias(mode);
            mHighNoonPaint.setAntiAlias(mode);
            mBackgroundPaint.setAntiAlias(mode);
            mBatteryDial.setAntiAlias(mode);
            mBatteryDialRed.setAntiAlias(mode);
            mDebugPaint.setAntiAlias(mode);
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the NONE filter counts as mute. The field and the redraw change only when that
            // state flips, so repeated callbacks with the same state cost nothing.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        /**
         * The frame runs in a fixed order: apply any pending paint and color changes, fill the
         * scale factors and centers once, read the time, rebuild the stale battery and date
         * bitmaps, then stack the background, battery hand, date window, hour and minute hands,
         * the second hand (interactive only), the pin and, in ambient mode, the peek card mask.
         * The hand bitmaps are allocated again on every frame.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            float hours, minutes, seconds;
            int width = bounds.width();
            int height = bounds.height();
            boolean inAmbient = isInAmbientMode();

            // This consumes the static flag raised by updateForceAmbient. In interactive mode
            // setPaints uses the new forceAmbient value; in ambient mode the paints were already
            // ambient.
            if (paintsNeedsUpdate) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: found paint to be update...");
                }

                setPaints();
                paintsNeedsUpdate = false;
            }

            // This applies a color queued by onCreate or by a config change, and clears it so the
            // parse happens once.
            if (newColorTouch != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: ColorTouch to be update");
                }

                setColorTouch(newColorTouch);
                newColorTouch = null;
            }

            // Both this check and the next test centerPositions, so on the first frame the scale
            // factors and the centers are filled together. They are not refreshed on later frames,
            // even if the bounds change size.
            if (centerPositions[x] == null || centerPositions[y] == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: Scale Factors array is null...");
                }

                updateScaleFactors(width, height);
            }

            if (centerPositions[x] == null || centerPositions[y] == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: Center Positions array is null...");
                }

                updateCenters(width, height);
            }

            // The time is read fresh on every frame; the cached mCalendar is only a holder, and
            // the receiver keeps its time zone current.
            mCalendar.setTimeInMillis(System.currentTimeMillis());

            // Seconds include milliseconds, then get rounded to the nearest 1/FPS step. With FPS
            // 4, 12.37 s becomes round(49.48) / 4 = 12.25; with FPS 1, 59.6 s becomes 60.0, which
            // puts the hand at the top, the same angle as 0.
            seconds = (float) mCalendar.get(Calendar.SECOND) + mCalendar.get(Calendar.MILLISECOND) / 1000f;
            // set FPS
            seconds = (float) Math.round(seconds * FPS) / FPS;

            // Minutes and hours carry the smaller units as fractions, so the hands sweep smoothly.
            // At 10:15:30, minutes is 15.5 and hours is 10.258. Calendar.HOUR runs from 0 to 11,
            // and 12 o'clock reads as 0.
            minutes = (float) mCalendar.get(Calendar.MINUTE) + seconds / 60f;
            hours = (float) mCalendar.get(Calendar.HOUR) + minutes / 60f;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onDraw: time " + hours + " h " + minutes + " m " + seconds + " s");
            }

            // mDisplayBattLevel is the level last drawn, so a change in the percentage drops the
            // cached hand bitmap.
            if (mDisplayBattLevel != getBatteryLevel()) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: Battery level changed, bitmap made null...");
                }

                mBatteryIndicatorBitmap = null;
            }

            // The bitmap is sized to hold the hand swinging in any direction: twice the scaled
            // length plus the margin on each axis. With a length of 40, a scale of 0.8 and a
            // margin of 2, that is (32 + 2) * 2 = 68 px. getBatteryLevel is read again here, so
            // the bitmap shows the latest value.
            float battHandLength = resources.getInteger(R.integer.hand_battery_length);
            if (mBatteryIndicatorBitmap == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: Battery indicator to be updated...");
                }

                mBatteryIndicatorBitmap = drawBatteryHand(
                        (int) (Math.abs(scaleFactors[x] * battHandLength + resources.getInteger(R.integer.layer_margin))) * 2,
                        (int) (Math.abs(scaleFactors[y] * battHandLength + resources.getInteger(R.integer.layer_margin))) * 2,
                        getBatteryLevel(),
                        inAmbient
                );
            }

            // mDisplayDate holds the date the bitmap was drawn for. Both weekday and day of month
            // are compared, so the window is redrawn at midnight.
            if (mDisplayDate == null || mDisplayDate.get(Calendar.DAY_OF_WEEK) != mCalendar.get(Calendar.DAY_OF_WEEK) || mDisplayDate.get(Calendar.DATE) != mCalendar.get(Calendar.DATE)) {
                // A weekday or date change makes the window out of date. The next check rebuilds
                // it, and drawDate records the new day in mDisplayDate.
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: Date changed, bitmap made null...");
                }

                mDateIndicatorBitmap = null;
            }
            if (mDateIndicatorBitmap == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: Date indicator to be updated...");
                }

                // The size is the scaled window plus a margin on each side, so stroke widths at
                // the border are not clipped.
                mDateIndicatorBitmap = drawDate(
                        (int) (Math.abs(resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] + resources.getInteger(R.integer.layer_margin) * 2)),
                        (int) (Math.abs(resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] + resources.getInteger(R.integer.layer_margin) * 2)));
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_hands.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }

            // inAmbientMode
            if (inAmbient) {
                // Ambient frames draw no second hand, and they use the real ambient flag for the
                // hands, so the ambient paints and the outline stroke apply.
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: in Ambient mode");
                }

                // The ambient background is rebuilt when it is missing or when the surface size
                // has changed.
                if (mBackgroundScaledAmbientBitmap == null ||
                        mBackgroundScaledAmbientBitmap.getWidth() != width ||
                        mBackgroundScaledAmbientBitmap.getHeight() != height) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onDraw: Ambient Background to be updated...");
                    }

                    mBackgroundScaledAmbientBitmap = drawBackground(width, height, inAmbient);
                }
                canvas.drawBitmap(mBackgroundScaledAmbientBitmap, 0, 0, null);
                // The bitmap's top-left corner is the gauge center minus half the bitmap size, so
                // the hand pivots on hand_battery_center_x and hand_battery_center_y scaled:
                // (center - length) * scale - margin, plus (length * scale + margin), gives center
                // * scale.
                canvas.drawBitmap(
                        mBatteryIndicatorBitmap,
                        (resources.getInteger(R.integer.hand_battery_center_x) - battHandLength) * scaleFactors[x] - resources.getInteger(R.integer.layer_margin),
                        (resources.getInteger(R.integer.hand_battery_center_y) - battHandLength) * scaleFactors[y] - resources.getInteger(R.integer.layer_margin),
                        null
                );

                // The window's center sits date_rect_center_x scaled units left of the right edge
                // and date_rect_center_y above the bottom edge. Subtracting half the bitmap size
                // turns that center into the bitmap's top-left corner.
                canvas.drawBitmap(
                        mDateIndicatorBitmap,
                        (float) width - resources.getInteger(R.integer.date_rect_center_x) * scaleFactors[x] - Math.abs(resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2 + resources.getInteger(R.integer.layer_margin)),
                        (float) height - resources.getInteger(R.integer.date_rect_center_y) * scaleFactors[y] - Math.abs(resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] / 2 + resources.getInteger(R.integer.layer_margin)),
                        null
                );

                // Hand layers fill the whole surface and are drawn at the origin, because their
                // paths are built in surface coordinates around centerPositions.
                canvas.drawBitmap(drawHourHand(width, height, hours, inAmbient),
                        0,
                        0,
                        null);

                canvas.drawBitmap(drawMinuteHand(width, height, minutes, inAmbient),
                        0,
                        0,
                        null);

                // With burn-in protection, the filled pin is left out in ambient mode, which also
                // matches setPaints, where the burn-in branch sets no pin color.
                if (!mBurnInProtection) {
                    int pinSize = ((int) (Math.abs(resources.getInteger(R.integer.hand_pin_radius) * scaleFactors[x])) + resources.getInteger(R.integer.layer_margin)) * 2;

                    canvas.drawBitmap(
                            drawHandsPin(pinSize, pinSize),
                            width / 2 - pinSize / 2,
                            height / 2 - pinSize / 2,
                            null
                    );
                }

                // A height of 0 means no peek card is shown. The mask is cached and rebuilt only
                // when the card rectangle changes size.
                if (getPeekCardPosition().height() != 0) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "PeekCard showing " + getPeekCardPosition().toString());
                    }

                    if (mPeekCardMaskBitmap == null ||
                            mPeekCardMaskBitmap.getWidth() != getPeekCardPosition().width() ||
                            mPeekCardMaskBitmap.getHeight() != getPeekCardPosition().height()) {
                        mPeekCardMaskBitmap = drawPeekCardMask(getPeekCardPosition().width(), getPeekCardPosition().height());
                    }

                    // The mask is centered across the width and aligned to the bottom edge, so it
                    // sits under the card with the same size.
                    canvas.drawBitmap(
                            mPeekCardMaskBitmap,
                            ((float) width - (float) mPeekCardMaskBitmap.getWidth()) / 2,
                            height - mPeekCardMaskBitmap.getHeight(),
                            null);
                }
            } else { // inInteractiveMode
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onDraw: in Interactive mode");
                }

                // The interactive cache is also rebuilt on request from updateForceAmbient or
                // setColorTouch, through interactiveBgNeedsUpdate.
                if (mBackgroundScaledInteractiveBitmap == null ||
                        mBackgroundScaledInteractiveBitmap.getWidth() != width ||
                        mBackgroundScaledInteractiveBitmap.getHeight() != height ||
                        interactiveBgNeedsUpdate) {

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onDraw: Interactive Background to be updated...");
                    }

                    // OR-ing in forceAmbient gives the flat background and the ambient-styled
                    // hands while the timer and the second hand stay active.
                    mBackgroundScaledInteractiveBitmap = drawBackground(width, height, inAmbient | forceAmbient);
                }

                canvas.drawBitmap(mBackgroundScaledInteractiveBitmap, 0, 0, null);

                canvas.drawBitmap(
                        mBatteryIndicatorBitmap,
                        (resources.getInteger(R.integer.hand_battery_center_x) - battHandLength) * scaleFactors[x] - resources.getInteger(R.integer.layer_margin),
                        (resources.getInteger(R.integer.hand_battery_center_y) - battHandLength) * scaleFactors[y] - resources.getInteger(R.integer.layer_margin),
                        null
                );

                canvas.drawBitmap(
                        mDateIndicatorBitmap,
                        (float) width - resources.getInteger(R.integer.date_rect_center_x) * scaleFactors[x] - Math.abs(resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2 + resources.getInteger(R.integer.layer_margin)),
                        (float) height - resources.getInteger(R.integer.date_rect_center_y) * scaleFactors[y] - Math.abs(resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] / 2 + resources.getInteger(R.integer.layer_margin)),
                        null
                );

                canvas.drawBitmap(drawHourHand(width, height, hours, inAmbient | forceAmbient),
                        0,
                        0,
                        null);

                canvas.drawBitmap(drawMinuteHand(width, height, minutes, inAmbient | forceAmbient),
                        0,
                        0,
                        null);

                // The second hand is drawn only in interactive mode, including forced flat mode.
                // Its paints keep the interactive widths there, because setPaints' ambient branch
                // leaves their widths at the non-burn-in values.
                canvas.drawBitmap(drawSecondHand(width, height, seconds),
                        0,
                        0,
                        null);

                int pinSize = ((int) (Math.abs(resources.getInteger(R.integer.hand_pin_radius) * scaleFactors[x])) + resources.getInteger(R.integer.layer_margin)) * 2;

                canvas.drawBitmap(
                        drawHandsPin(pinSize, pinSize),
                        width / 2 - pinSize / 2,
                        height / 2 - pinSize / 2,
                        null
                );
            }

            // Under DEBUG logging, the chin area is outlined in red and the debug message is drawn
            // on top of all layers.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                if (mChinSize > 0) {
                    canvas.drawRect(0, height - mChinSize, width, height, mDebugPaint);
                }
                canvas.drawText(debugMsg, 100, 70, mDebugPaint);
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_hands.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_hands.getResult();
            }
        }

        /**
         * Returns a new full-size bitmap with the background image, or a flat fill, plus the whole
         * dial. The static forceAmbient flag is checked here as well, so a false inAmbient still
         * gives the flat fill while flat mode is forced.
         */
        private Bitmap drawBackground(int width, int height, boolean inAmbient) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "drawBackground: inAmbientMode = " + inAmbient);
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_background.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Bitmap bmpBackground;

            if (!inAmbient && !forceAmbient) {
                // inInteractiveBackground
                bmpBackground = ((BitmapDrawable) resources.getDrawable(R.drawable.bg, null)).getBitmap();
                // The drawable is stretched to the exact bounds, so its aspect ratio follows the
                // screen, not the image.
                bmpBackground = Bitmap.createScaledBitmap(bmpBackground, width, height, true);
                canvas.drawBitmap(bmpBackground, 0, 0, null);
            } else {
                canvas.drawRect(0, 0, width, height, mBackgroundPaint);
            }

            // The dial is drawn into the cached background, which is why changes to the dial
            // paints must drop the background caches.
            canvas.drawBitmap(drawDial(width, height), 0, 0, null);

            // Only a rebuild of the interactive bitmap clears its rebuild request.
            if (interactiveBgNeedsUpdate && !isInAmbientMode()) {
                // This clears the static request even when the rebuild ran for forced flat mode,
                // because only the real ambient state is checked.
                interactiveBgNeedsUpdate = false;
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_background.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_background.getResult();
            }
            return bitmap;
        }


        /**
         * Draws the static face into a transparent full-size bitmap: outer quarter, tenth and
         * minute ticks, the noon marker, outer labels, the inner ring with its minute and hour
         * ticks and labels, and the battery gauge arc with its ticks. Tick positions come from
         * integer arrays, so the dial layout is set in resources.
         */
        private Bitmap drawDial(int width, int height) {
            float chinFactor, longDialRadius, shortDialRadius, angle, x0, y0, x1, y1;
            String value;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "drawDial...");
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_dial.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw External Quarter Ticks
            longDialRadius = resources.getInteger(R.integer.tick_outer_quarter_radius);
            // Positions are in minute units around the dial: angle = position * PI / 30, so 15
            // gives PI / 2, the 3 o'clock direction. x uses sin and y uses -cos, so angles run
            // clockwise from the top.
            for (int position : resources.getIntArray(R.array.tick_outer_quarter_position)) {
                angle = (float) (position * Math.PI) / 30.0f;

                // -cos(angle) is the downward share of the direction. When it passes
                // scaleFactors[c], the inner end of the tick is pulled in by getChinFactor so it
                // stays above the chin. With no chin, c is 1 and this branch is never taken.
                if (-Math.cos(angle) > scaleFactors[c]) {
                    chinFactor = getChinFactor(angle, height);
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x] * chinFactor;
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y] * chinFactor;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "drawDial Quarter " + position + " over chin");
                    }
                } else {
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];
                }

                // The outer end lies on the ellipse through the edges of the bounds (half-width by
                // half-height), so ticks run to the screen border.
                x1 = (float) Math.sin(angle) * centerPositions[x];
                y1 = (float) -Math.cos(angle) * centerPositions[y];
                canvas.drawLine(centerPositions[x] + x0, centerPositions[y] + y0, centerPositions[x] + x1, centerPositions[y] + y1, mTickOuterQuarter);
            }

            // Draw High noon spot
            longDialRadius = resources.getInteger(R.integer.high_noon_spot_rplacement);
            // Each noon spot sits at a radius in design units; drawCircle's center is moved down
            // by one radius, so the top of the dot touches the radial point.
            for (int position : resources.getIntArray(R.array.high_noon_spot_aplacement)) {
                angle = (float) (position * Math.PI) / 30.0f;

                x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];

                float radius = resources.getInteger(R.integer.high_noon_spot_radius) * scaleFactors[x];
                canvas.drawCircle(centerPositions[x] + x0, centerPositions[y] + y0 + radius, radius, mHighNoonPaint);
            }

            // High noon triangle: side length, then height of the equilateral triangle
            angle = resources.getInteger(R.integer.high_noon_equi_size) * scaleFactors[y];
            // The apex is placed at high_noon_spot_rplacement above the center, because
            // longDialRadius still holds that value from the loop above. The path then runs
            // down-right, left across the base and back up, so the triangle points up.
            float apex = angle * (float) Math.sqrt(3) / 2;
            mHighNoonPath.reset();
            mHighNoonPath.moveTo(centerPositions[x], -longDialRadius * scaleFactors[y] + centerPositions[y]);
            mHighNoonPath.rLineTo(angle / 2, apex);
            mHighNoonPath.rLineTo(-angle, 0);
            mHighNoonPath.rLineTo(angle / 2, -apex);
            canvas.drawPath(mHighNoonPath, mHighNoonPaint);


            // Draw External Tenth Ticks
            longDialRadius = resources.getInteger(R.integer.tick_outer_tenth_radius);
            // Same layout as the quarter ticks, with their own radius array and the tenth-tick
            // paint width.
            for (int position : resources.getIntArray(R.array.tick_outer_tenth_position)) {
                angle = (float) (position * Math.PI) / 30.0f;

                if (-Math.cos(angle) > scaleFactors[c]) {
                    chinFactor = getChinFactor(angle, height);
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x] * chinFactor;
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y] * chinFactor;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "drawDial Tenth " + position + " over chin");
                    }
                } else {
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];
                }

                x1 = (float) Math.sin(angle) * centerPositions[x];
                y1 = (float) -Math.cos(angle) * centerPositions[y];
                canvas.drawLine(centerPositions[x] + x0, centerPositions[y] + y0, centerPositions[x] + x1, centerPositions[y] + y1, mTickOuterTenth);
            }


            // Draw External Minute Ticks
            longDialRadius = resources.getInteger(R.integer.tick_outer_minute_radius);
            // Same layout again for the minute ticks; the three passes differ only in radius,
            // positions and paint.
            for (int position : resources.getIntArray(R.array.tick_outer_minute_position)) {
                angle = (float) (position * Math.PI) / 30.0f;
                if (-Math.cos(angle) > scaleFactors[c]) {
                    chinFactor = getChinFactor(angle, height);
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x] * chinFactor;
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y] * chinFactor;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "drawDial Minute " + position + " over chin");
                    }
                } else {
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];
                }

                x1 = (float) Math.sin(angle) * centerPositions[x];
                y1 = (float) -Math.cos(angle) * centerPositions[y];
                canvas.drawLine(centerPositions[x] + x0, centerPositions[y] + y0, centerPositions[x] + x1, centerPositions[y] + y1, mTickOuterMinute);
            }

            // Draw External Labels
            longDialRadius = resources.getInteger(R.integer.label_outer_radius);
            float textSize = resources.getInteger(R.integer.label_outer_size);
            // Label size is in design units scaled by the horizontal factor, while the baseline
            // shift below uses the unscaled size.
            mOuterTextPaint.setTextSize(textSize * scaleFactors[x]);

            for (int position : resources.getIntArray(R.array.tick_outer_label)) {
                value = String.valueOf(position);
                angle = (float) (position * Math.PI) / 30.0f;
                if (-Math.cos(angle) > scaleFactors[c]) {
                    chinFactor = getChinFactor(angle, height);
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x] * chinFactor;
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y] * chinFactor;
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "drawDial: Outer Label " + position + " over chin");
                    }
                } else {
                    x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                    y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "drawDial: Outer Label " + position);
                    }
                }
                // Labels show the position number itself, so the array values are both the place
                // and the text. The baseline is moved down by 0.12 of the unscaled text size.
                canvas.drawText(value, centerPositions[x] + x0, centerPositions[y] + y0 + textSize * 0.12f, mOuterTextPaint);
            }

            // Draw Internal Base Circle
            longDialRadius = resources.getInteger(R.integer.tick_inner_radius);
            // The ring radius uses only the horizontal scale, so on a non-square surface it is a
            // circle while the ticks follow an ellipse.
            canvas.drawCircle(centerPositions[x], centerPositions[y], longDialRadius * scaleFactors[x], mTickInner);

            // Draw Internal Minute Ticks
            longDialRadius = resources.getInteger(R.integer.tick_inner_minute_radius);
            shortDialRadius = resources.getInteger(R.integer.tick_inner_radius);
            // Inner minute ticks run from the ring outward or inward to tick_inner_minute_radius,
            // both in minute units.
            for (int position : resources.getIntArray(R.array.tick_inner_minute_position)) {
                angle = (float) (position * Math.PI) / 30.0f;
                x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];
                x1 = (float) Math.sin(angle) * shortDialRadius * scaleFactors[x];
                y1 = (float) -Math.cos(angle) * shortDialRadius * scaleFactors[y];
                canvas.drawLine(centerPositions[x] + x0, centerPositions[y] + y0, centerPositions[x] + x1, centerPositions[y] + y1, mTickInner);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "drawDial: Inner minute tick " + position);
                }
            }

            // Draw Internal Hour Ticks and Labels
            longDialRadius = resources.getInteger(R.integer.tick_inner_hour_radius);
            shortDialRadius = resources.getInteger(R.integer.tick_inner_radius);

            float labelRadius = resources.getInteger(R.integer.label_inner_radius);

            textSize = resources.getInteger(R.integer.label_inner_size);
            mInnerTextPaint.setTextSize(textSize * scaleFactors[x]);

            // Hour positions use PI / 6 per step, so position 3 is at the 3 o'clock direction. The
            // label text is the position number.
            for (int position : resources.getIntArray(R.array.tick_inner_hour_position)) {
                angle = (float) (position * Math.PI) / 6.0f;
                x0 = (float) Math.sin(angle) * longDialRadius * scaleFactors[x];
                y0 = (float) -Math.cos(angle) * longDialRadius * scaleFactors[y];
                x1 = (float) Math.sin(angle) * shortDialRadius * scaleFactors[x];
                y1 = (float) -Math.cos(angle) * shortDialRadius * scaleFactors[y];
                canvas.drawLine(centerPositions[x] + x0, centerPositions[y] + y0, centerPositions[x] + x1, centerPositions[y] + y1, mTickInner);

                x0 = (float) Math.sin(angle) * labelRadius * scaleFactors[x];
                y0 = (float) -Math.cos(angle) * labelRadius * scaleFactors[y];
                canvas.drawText(
                        String.valueOf(position),
                        centerPositions[x] + x0,
                        centerPositions[y] + y0 + textSize * 0.11f,
                        mInnerTextPaint
                );
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "drawDial: Inner hour tick & label " + position);
                }
            }

            // The gauge is centered at hand_battery_center_x and hand_battery_center_y scaled; its
            // arc and its tick bases share the hand's length as radius.
            RectF batt = new RectF();

            float battCenterX = resources.getInteger(R.integer.hand_battery_center_x) * scaleFactors[x];
            float battCenterY = resources.getInteger(R.integer.hand_battery_center_y) * scaleFactors[y];
            float battLength = resources.getInteger(R.integer.hand_battery_length);
            float battTicks = resources.getInteger(R.integer.battery_dial_ticks);

            batt.set(
                    battCenterX - scaleFactors[x] * battLength,
                    battCenterY - scaleFactors[y] * battLength,
                    battCenterX + scaleFactors[x] * battLength,
                    battCenterY + scaleFactors[y] * battLength
            );
            // Canvas arc angles run clockwise from the +x axis, so a gauge angle a turned into a -
            // 90° lands on the tick for level 100 minus that level. The first arc thus starts at
            // the 100% tick and sweeps down to the red limit.
            canvas.drawArc(
                    batt,
                    (getBatteryAngle(0) - (float) Math.PI / 2) * 180 / (float) Math.PI,
                    (getBatteryAngle(100 - resources.getInteger(R.integer.battery_red_limit)) - getBatteryAngle(0)) * 180 / (float) Math.PI,
                    false,
                    mBatteryDial
            );

            // Starts where the first arc ends, at the red-limit tick, and sweeps battery_red_limit
            // percent of the range down to the 0% tick, in the accent color.
            canvas.drawArc(
                    batt,
                    (getBatteryAngle(100 - resources.getInteger(R.integer.battery_red_limit)) - (float) Math.PI / 2) * 180 / (float) Math.PI,
                    (getBatteryAngle(resources.getInteger(R.integer.battery_red_limit)) - getBatteryAngle(0)) * 180 / (float) Math.PI,
                    false,
                    mBatteryDialRed
            );

            // Ticks go from 100 down to 0 in battery_dial_tick_step steps. The step must be
            // positive, or the loop never ends, and 0 gets a tick only when the step divides 100.
            for (int level = 100; level >= 0; level -= resources.getInteger(R.integer.battery_dial_tick_step)) {
                angle = getBatteryAngle(level);
                x0 = (float) Math.sin(angle) * battLength * scaleFactors[x];
                // Gauge points use +cos for y, unlike the clock ticks, so level 0 points down and
                // 100 points up, both on the right side of the gauge center.
                y0 = (float) Math.cos(angle) * battLength * scaleFactors[y];
                x1 = (float) Math.sin(angle) * (battLength + battTicks) * scaleFactors[x];
                y1 = (float) Math.cos(angle) * (battLength + battTicks) * scaleFactors[y];

                // Levels strictly under the limit are drawn in the accent color; the limit's own
                // tick keeps the normal dial color.
                if (level < resources.getInteger(R.integer.battery_red_limit)) {
                    canvas.drawLine(battCenterX + x0, battCenterY + y0, battCenterX + x1, battCenterY + y1, mBatteryDialRed);
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "drawDial: battery tick " + level + " Red");
                    }
                } else {
                    canvas.drawLine(battCenterX + x0, battCenterY + y0, battCenterX + x1, battCenterY + y1, mBatteryDial);
                    if (Log.isLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "drawDial: battery tick " + level);
                    }
                }
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_dial.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_dial.getResult();
            }

            return bitmap;
        }

        /**
         * Maps 0–100% linearly onto [offset, PI - offset], where offset = PI /
         * battery_close_angle. If that resource were 6, offset would be 30°, the span 120°, and
         * 50% would give 90°. The values for L and 100 - L always add up to PI, which the arc
         * drawing in drawDial relies on.
         */
        private float getBatteryAngle(float battlvl) {
            float angleOffset = (float) Math.PI / resources.getInteger(R.integer.battery_close_angle);
            float rangeAngle = (float) Math.PI - 2 * angleOffset;
            float angle = rangeAngle / 100 * battlvl + angleOffset;
            return angle;
        }

        /**
         * Builds the hour hand in a new full-size bitmap: a rounded body from the tail to
         * hand_hour_mid that bulges around the center circle, two open edge lines on to the tip
         * base, and an equilateral tip. A luminous inset is drawn over it in interactive mode. The
         * length is pulled in by the chin factor; the width is not.
         */
        private Bitmap drawHourHand(int width, int height, float hours, boolean inAmbient) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_hour.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Twelve hours make 2 * PI, so 3.5 h gives 3.5 / 6 * PI, or 105°. The degree copy is
            // used for the arc start angles.
            float hrsRot = hours / 6 * (float) Math.PI;
            float hrsRotD = (float) (hrsRot * 180 / Math.PI);
            float chinFactor = getChinFactor(hrsRot, height);
            RectF rc = new RectF();
            RectF rc2 = new RectF();

            float hrsLength = resources.getInteger(R.integer.hand_hour_length);
            float hrsBack = resources.getInteger(R.integer.hand_hour_back);
            float hrsMid = resources.getInteger(R.integer.hand_hour_mid);
            float hrsBase = resources.getInteger(R.integer.hand_hour_base);
            float hrsWidth = resources.getInteger(R.integer.hand_hour_width);
            float hrsAngleRad = resources.getInteger(R.integer.hand_hour_angle_radius);
            float centerRadius = resources.getInteger(R.integer.hand_hour_center_radius);
            // The hand's edges meet the center circle of radius centerRadius / 2 at angle acos(w/2
            // / R). The width must not exceed centerRadius, or acos gives NaN. With width 10 and
            // centerRadius 20, that is 60°, and hrsctrYLength = sin 60° * 10 ≈ 8.66.
            float centerAngle = (float) Math.acos((hrsWidth / 2) / (centerRadius / 2));
            float centerAngleD = 180 * centerAngle / (float) Math.PI;

            float hrsPhosphorescentWidth = resources.getInteger(R.integer.hand_hour_phosphorescent_width);
            float hrsPhosphorescentMargin = (hrsWidth - hrsPhosphorescentWidth) / 2;
            float hrsPhosphorescentRad = hrsAngleRad - hrsPhosphorescentMargin;

            trigoCalc[sin] = (float) Math.sin(hrsRot);
            trigoCalc[cos] = (float) Math.cos(hrsRot);

            // Naming: X0r/X2r are points along the hand inset by the corner radius, Xa/Xb are
            // offsets to the left and right edge (perpendicular to the hand), and Xar/Xbr are the
            // same offsets inset by the corner radius. Together they give the centers of the
            // rounded corners.
            float hrsX0r = trigoCalc[sin] * (-hrsBack + hrsAngleRad) * scaleFactors[x];
            float hrsY0r = -trigoCalc[cos] * (-hrsBack + hrsAngleRad) * scaleFactors[y];
            float hrsX2r = trigoCalc[sin] * (hrsMid - hrsAngleRad) * scaleFactors[x];
            float hrsY2r = -trigoCalc[cos] * (hrsMid - hrsAngleRad) * scaleFactors[y];
            // X3 is the base of the tip, set back from the end by the height of an equilateral
            // triangle whose side is the hand width (w * √3 / 2), so the tip edges are as long as
            // the hand is wide.
            float hrsX3 = trigoCalc[sin] * (hrsLength * chinFactor
                    - (float) Math.sqrt(Math.pow(hrsWidth, 2)
                    - Math.pow(hrsWidth / 2, 2)
            )) * scaleFactors[x];
            float hrsY3 = -trigoCalc[cos] * (hrsLength * chinFactor
                    - (float) Math.sqrt(Math.pow(hrsWidth, 2)
                    - Math.pow(hrsWidth / 2, 2)
            )) * scaleFactors[y];
            float hrsX4 = trigoCalc[sin] * hrsLength * chinFactor * scaleFactors[x];
            float hrsY4 = -trigoCalc[cos] * hrsLength * chinFactor * scaleFactors[y];
            float hrsctrYLength = (float) Math.sin(centerAngle) * (centerRadius / 2);
            float hrsXctr = trigoCalc[sin] * hrsctrYLength * scaleFactors[x];
            float hrsYctr = -trigoCalc[cos] * hrsctrYLength * scaleFactors[y];
            float hrsXa = -trigoCalc[cos] * hrsWidth / 2 * scaleFactors[x];
            float hrsYa = -trigoCalc[sin] * hrsWidth / 2 * scaleFactors[y];
            float hrsXar = -trigoCalc[cos] * (hrsWidth / 2 - hrsAngleRad) * scaleFactors[x];
            float hrsYar = -trigoCalc[sin] * (hrsWidth / 2 - hrsAngleRad) * scaleFactors[y];
            float hrsXb = trigoCalc[cos] * hrsWidth / 2 * scaleFactors[x];
            float hrsYb = trigoCalc[sin] * hrsWidth / 2 * scaleFactors[y];
            float hrsXbr = trigoCalc[cos] * (hrsWidth / 2 - hrsAngleRad) * scaleFactors[x];
            float hrsYbr = trigoCalc[sin] * (hrsWidth / 2 - hrsAngleRad) * scaleFactors[y];
            float phhrsXsr = trigoCalc[sin] * (hrsBase + hrsPhosphorescentMargin + hrsPhosphorescentRad) * scaleFactors[x];
            float phhrsYsr = -trigoCalc[cos] * (hrsBase + hrsPhosphorescentMargin + hrsPhosphorescentRad) * scaleFactors[y];
            float phhrsXer = trigoCalc[sin] * (hrsMid - hrsPhosphorescentMargin - hrsPhosphorescentRad) * scaleFactors[x];
            float phhrsYer = -trigoCalc[cos] * (hrsMid - hrsPhosphorescentMargin - hrsPhosphorescentRad) * scaleFactors[y];
            float phhrsXa = -trigoCalc[cos] * hrsPhosphorescentWidth / 2 * scaleFactors[x];
            float phhrsYa = -trigoCalc[sin] * hrsPhosphorescentWidth / 2 * scaleFactors[y];
            float phhrsXar = -trigoCalc[cos] * (hrsPhosphorescentWidth / 2 - hrsPhosphorescentRad) * scaleFactors[x];
            float phhrsYar = -trigoCalc[sin] * (hrsPhosphorescentWidth / 2 - hrsPhosphorescentRad) * scaleFactors[y];
            float phhrsXbr = trigoCalc[cos] * (hrsPhosphorescentWidth / 2 - hrsPhosphorescentRad) * scaleFactors[x];
            float phhrsYbr = trigoCalc[sin] * (hrsPhosphorescentWidth / 2 - hrsPhosphorescentRad) * scaleFactors[y];

            // The body outline runs: left edge from the tail to the center circle, around the left
            // side of the circle, two rounded corners at the mid point, the right edge back to the
            // circle, around its right side, and two rounded corners at the tail. The fill closes
            // the shape.
            mHourHandPath.reset();

            mHourHandPath.moveTo(centerPositions[x] + hrsX0r + hrsXa, centerPositions[y] + hrsY0r + hrsYa);

            mHourHandPath.lineTo(centerPositions[x] - hrsXctr + hrsXa, centerPositions[y] - hrsYctr + hrsYa);

            rc2.set(
                    centerPositions[x] - ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] - ((centerRadius / 2) * scaleFactors[y]),
                    centerPositions[x] + ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] + ((centerRadius / 2) * scaleFactors[y])
            );
            // Sweeping 2 × centerAngle clockwise from 180 - centerAngle (plus the rotation) covers
            // the side of the center circle between the points where the left edge meets it.
            mHourHandPath.arcTo(
                    rc2,
                    180 - centerAngleD + hrsRotD,
                    centerAngleD * 2,
                    false
            );

            rc.set(
                    centerPositions[x] + hrsX2r + hrsXar - (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY2r + hrsYar - (scaleFactors[y] * hrsAngleRad),
                    centerPositions[x] + hrsX2r + hrsXar + (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY2r + hrsYar + (scaleFactors[y] * hrsAngleRad)
            );
            // Each rounded corner is a 90° arc on a circle of radius hrsAngleRad. The start angle
            // is the hand rotation plus a quarter-turn offset, so the corners turn with the hand.
            mHourHandPath.arcTo(rc, (hrsRot + (float) Math.PI) * 180 / (float) Math.PI, 90, false);

            rc.set(
                    centerPositions[x] + hrsX2r + hrsXbr - (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY2r + hrsYbr - (scaleFactors[y] * hrsAngleRad),
                    centerPositions[x] + hrsX2r + hrsXbr + (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY2r + hrsYbr + (scaleFactors[y] * hrsAngleRad)
            );
            mHourHandPath.arcTo(rc, (hrsRot - (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);

            mHourHandPath.lineTo(centerPositions[x] + hrsXctr + hrsXb, centerPositions[y] + hrsYctr + hrsYb);

            rc2.set(
                    centerPositions[x] - ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] - ((centerRadius / 2) * scaleFactors[y]),
                    centerPositions[x] + ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] + ((centerRadius / 2) * scaleFactors[y])
            );

            mHourHandPath.arcTo(
                    rc2,
                    -centerAngleD + hrsRotD,
                    centerAngleD * 2,
                    false
            );

            rc.set(
                    centerPositions[x] + hrsX0r + hrsXbr - (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY0r + hrsYbr - (scaleFactors[y] * hrsAngleRad),
                    centerPositions[x] + hrsX0r + hrsXbr + (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY0r + hrsYbr + (scaleFactors[y] * hrsAngleRad)
            );

            mHourHandPath.arcTo(rc, 180 * hrsRot / (float) Math.PI, 90, false);

            rc.set(
                    centerPositions[x] + hrsX0r + hrsXar - (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY0r + hrsYar - (scaleFactors[y] * hrsAngleRad),
                    centerPositions[x] + hrsX0r + hrsXar + (scaleFactors[x] * hrsAngleRad),
                    centerPositions[y] + hrsY0r + hrsYar + (scaleFactors[y] * hrsAngleRad)
            );
            mHourHandPath.arcTo(rc, (hrsRot + (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);

            // Shaft edges and tip sides are separate open subpaths. They have no area, so only the
            // stroking paints (FILL_AND_STROKE in interactive mode, the outline paint in ambient
            // mode) make them visible.
            mHourHandPath.moveTo(centerPositions[x] + hrsX2r + hrsXa, centerPositions[y] + hrsY2r + hrsYa);
            mHourHandPath.lineTo(centerPositions[x] + hrsX3 + hrsXa, centerPositions[y] + hrsY3 + hrsYa);

            mHourHandPath.moveTo(centerPositions[x] + hrsX2r + hrsXb, centerPositions[y] + hrsY2r + hrsYb);
            mHourHandPath.lineTo(centerPositions[x] + hrsX3 + hrsXb, centerPositions[y] + hrsY3 + hrsYb);


            mHourHandPath.moveTo(centerPositions[x] + hrsX3 + hrsXa, centerPositions[y] + hrsY3 + hrsYa);

            mHourHandPath.lineTo(centerPositions[x] + hrsX4, centerPositions[y] + hrsY4);

            mHourHandPath.moveTo(centerPositions[x] + hrsX3 + hrsXb, centerPositions[y] + hrsY3 + hrsYb);

            mHourHandPath.lineTo(centerPositions[x] + hrsX4, centerPositions[y] + hrsY4);


            // The luminous inset is a rounded rectangle from hrsBase to hrsMid, shrunk by
            // hrsPhosphorescentMargin on all sides. Its corner radius is the outline's radius
            // minus the margin, so the inset's corners follow the outline's.
            mPhosphorescentPath.reset();
            mPhosphorescentPath.moveTo(centerPositions[x] + phhrsXsr + phhrsXa, centerPositions[y] + phhrsYsr + phhrsYa);
            rc.set(
                    centerPositions[x] + phhrsXer + phhrsXar - (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYer + phhrsYar - (scaleFactors[y] * hrsPhosphorescentRad),
                    centerPositions[x] + phhrsXer + phhrsXar + (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYer + phhrsYar + (scaleFactors[y] * hrsPhosphorescentRad)
            );
            mPhosphorescentPath.arcTo(rc, (hrsRot + (float) Math.PI) * 180 / (float) Math.PI, 90, false);
            rc.set(
                    centerPositions[x] + phhrsXer + phhrsXbr - (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYer + phhrsYbr - (scaleFactors[y] * hrsPhosphorescentRad),
                    centerPositions[x] + phhrsXer + phhrsXbr + (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYer + phhrsYbr + (scaleFactors[y] * hrsPhosphorescentRad)
            );
            mPhosphorescentPath.arcTo(rc, (hrsRot - (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);
            rc.set(
                    centerPositions[x] + phhrsXsr + phhrsXbr - (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYsr + phhrsYbr - (scaleFactors[y] * hrsPhosphorescentRad),
                    centerPositions[x] + phhrsXsr + phhrsXbr + (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYsr + phhrsYbr + (scaleFactors[y] * hrsPhosphorescentRad)
            );
            mPhosphorescentPath.arcTo(rc, 180 * hrsRot / (float) Math.PI, 90, false);
            rc.set(
                    centerPositions[x] + phhrsXsr + phhrsXar - (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYsr + phhrsYar - (scaleFactors[y] * hrsPhosphorescentRad),
                    centerPositions[x] + phhrsXsr + phhrsXar + (scaleFactors[x] * hrsPhosphorescentRad),
                    centerPositions[y] + phhrsYsr + phhrsYar + (scaleFactors[y] * hrsPhosphorescentRad)
            );
            mPhosphorescentPath.arcTo(rc, (hrsRot + (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);


            // Ambient mode fills the body and outlines everything; interactive mode fills and
            // strokes with one paint and adds the inset.
            if (inAmbient) {
                canvas.drawPath(mHourHandPath, mHourPaint);
                canvas.drawPath(mHourHandPath, mHourPaintStroke);
            } else {
                canvas.drawPath(mHourHandPath, mHourPaint);
                canvas.drawPath(mPhosphorescentPath, mPhosphorescentPaint);
            }


            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_hour.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_hour.getResult();
            }
            return bitmap;
        }

        /**
         * Builds the minute hand like the hour hand, except that the rounded body ends at
         * hand_minute_base, the open shaft runs to hand_minute_mid, and the tip is a closed shape
         * from the mid point to the point with rounded rear corners. The luminous inset follows
         * the tip.
         */
        private Bitmap drawMinuteHand(int width, int height, float minutes, boolean inAmbient) {
            RectF rc;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_minute.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            float minRot = minutes / 30 * (float) Math.PI;
            float minRotD = (float) (minRot * 180 / Math.PI);
            float chinFactor = getChinFactor(minRot, height);

            RectF rc2 = new RectF();

            float minLength = resources.getInteger(R.integer.hand_minute_length);
            float minBack = resources.getInteger(R.integer.hand_minute_back);
            float minMid = resources.getInteger(R.integer.hand_minute_mid);
            float minBase = resources.getInteger(R.integer.hand_minute_base);
            float minWidth = resources.getInteger(R.integer.hand_minute_width);
            float minAngleRad = resources.getInteger(R.integer.hand_minute_angle_radius);
            float centerRadius = resources.getInteger(R.integer.hand_minute_center_radius);
            float centerAngle = (float) Math.acos((minWidth / 2) / (centerRadius / 2));
            float centerAngleD = 180 * (float) Math.acos((minWidth / 2) / (centerRadius / 2)) / (float) Math.PI;

            float minPhosphorescentWidth = resources.getInteger(R.integer.hand_minute_phosphorescent_width);
            float minPhosphorescentMargin = (minWidth - minPhosphorescentWidth) / 2;
            float minPhosphorescentRad = minAngleRad - minPhosphorescentMargin;

            trigoCalc[sin] = (float) Math.sin(minRot);
            trigoCalc[cos] = (float) Math.cos(minRot);

            float minX0r = trigoCalc[sin] * (-minBack + minAngleRad) * scaleFactors[x];
            float minY0r = -trigoCalc[cos] * (-minBack + minAngleRad) * scaleFactors[y];
            float minX1r = trigoCalc[sin] * (minBase - minAngleRad) * scaleFactors[x];
            float minY1r = -trigoCalc[cos] * (minBase - minAngleRad) * scaleFactors[y];
            // Unlike the hour hand, the mid corner centers sit one corner radius beyond
            // hand_minute_mid, so the rounded rear of the tip piece reaches back to the mid point.
            float minX2r = trigoCalc[sin] * (minMid + minAngleRad) * scaleFactors[x];
            float minY2r = -trigoCalc[cos] * (minMid + minAngleRad) * scaleFactors[y];
            float minX3 = trigoCalc[sin] * (minLength * chinFactor
                    - (float) Math.sqrt(Math.pow(minWidth, 2)
                    - Math.pow(minWidth / 2, 2)
            )) * scaleFactors[x];
            float minY3 = -trigoCalc[cos] * (minLength * chinFactor
                    - (float) Math.sqrt(Math.pow(minWidth, 2)
                    - Math.pow(minWidth / 2, 2)
            )) * scaleFactors[y];
            float minX4 = trigoCalc[sin] * minLength * chinFactor * scaleFactors[x];
            float minY4 = -trigoCalc[cos] * minLength * chinFactor * scaleFactors[y];
            float minctrYLength = (float) Math.sin(centerAngle) * (centerRadius / 2);
            float minXctr = trigoCalc[sin] * minctrYLength * scaleFactors[x];
            float minYctr = -trigoCalc[cos] * minctrYLength * scaleFactors[y];
            float minXa = -trigoCalc[cos] * minWidth / 2 * scaleFactors[x];
            float minYa = -trigoCalc[sin] * minWidth / 2 * scaleFactors[y];
            float minXar = -trigoCalc[cos] * (minWidth / 2 - minAngleRad) * scaleFactors[x];
            float minYar = -trigoCalc[sin] * (minWidth / 2 - minAngleRad) * scaleFactors[y];
            float minXb = trigoCalc[cos] * minWidth / 2 * scaleFactors[x];
            float minYb = trigoCalc[sin] * minWidth / 2 * scaleFactors[y];
            float minXbr = trigoCalc[cos] * (minWidth / 2 - minAngleRad) * scaleFactors[x];
            float minYbr = trigoCalc[sin] * (minWidth / 2 - minAngleRad) * scaleFactors[y];
            float phminXsr = trigoCalc[sin] * (minMid + minPhosphorescentMargin + minPhosphorescentRad) * scaleFactors[x];
            float phminYsr = -trigoCalc[cos] * (minMid + minPhosphorescentMargin + minPhosphorescentRad) * scaleFactors[y];
            // The inset's point sits at the tip base plus the triangle height for the inset width,
            // so the inset's tip is equilateral with side minPhosphorescentWidth, on the same base
            // line X3 as the outer tip.
            float phminXe = trigoCalc[sin]
                    * (minLength * chinFactor
                    - (float) Math.sqrt(Math.pow(minWidth, 2)
                    - Math.pow(minWidth / 2, 2))
                    + (float) Math.sqrt(Math.pow(minPhosphorescentWidth, 2)
                    - Math.pow(minPhosphorescentWidth / 2, 2))
            ) * scaleFactors[x];
            float phminYe = -trigoCalc[cos] * (minLength * chinFactor
                    - (float) Math.sqrt(Math.pow(minWidth, 2)
                    - Math.pow(minWidth / 2, 2))
                    + (float) Math.sqrt(Math.pow(minPhosphorescentWidth, 2)
                    - Math.pow(minPhosphorescentWidth / 2, 2))
            ) * scaleFactors[y];
            float phminXa = -trigoCalc[cos] * minPhosphorescentWidth / 2 * scaleFactors[x];
            float phminYa = -trigoCalc[sin] * minPhosphorescentWidth / 2 * scaleFactors[y];
            float phminXar = -trigoCalc[cos] * (minPhosphorescentWidth / 2 - minPhosphorescentRad) * scaleFactors[x];
            float phminYar = -trigoCalc[sin] * (minPhosphorescentWidth / 2 - minPhosphorescentRad) * scaleFactors[y];
            float phminXb = trigoCalc[cos] * minPhosphorescentWidth / 2 * scaleFactors[x];
            float phminYb = trigoCalc[sin] * minPhosphorescentWidth / 2 * scaleFactors[y];
            float phminXbr = trigoCalc[cos] * (minPhosphorescentWidth / 2 - minPhosphorescentRad) * scaleFactors[x];
            float phminYbr = trigoCalc[sin] * (minPhosphorescentWidth / 2 - minPhosphorescentRad) * scaleFactors[y];

            // The body outline runs the same way as the hour hand's, with its corner pairs at the
            // tail and at the base.
            mMinuteHandPath.reset();

            mMinuteHandPath.moveTo(centerPositions[x] + minX0r + minXa, centerPositions[y] + minY0r + minYa);

            mMinuteHandPath.lineTo(centerPositions[x] - minXctr + minXa, centerPositions[y] - minYctr + minYa);

            rc2.set(
                    centerPositions[x] - ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] - ((centerRadius / 2) * scaleFactors[y]),
                    centerPositions[x] + ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] + ((centerRadius / 2) * scaleFactors[y])
            );
            mMinuteHandPath.arcTo(
                    rc2,
                    180 - centerAngleD + minRotD,
                    centerAngleD * 2,
                    false
            );

            rc = new RectF(
                    centerPositions[x] + minX1r + minXar - (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY1r + minYar - (scaleFactors[y] * minAngleRad),
                    centerPositions[x] + minX1r + minXar + (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY1r + minYar + (scaleFactors[y] * minAngleRad)
            );
            mMinuteHandPath.arcTo(rc, (minRot + (float) Math.PI) * 180 / (float) Math.PI, 90, false);

            rc = new RectF(
                    centerPositions[x] + minX1r + minXbr - (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY1r + minYbr - (scaleFactors[y] * minAngleRad),
                    centerPositions[x] + minX1r + minXbr + (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY1r + minYbr + (scaleFactors[y] * minAngleRad)
            );
            mMinuteHandPath.arcTo(rc, (minRot - (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);

            mMinuteHandPath.lineTo(centerPositions[x] + minXctr + minXb, centerPositions[y] + minYctr + minYb);

            rc2.set(
                    centerPositions[x] - ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] - ((centerRadius / 2) * scaleFactors[y]),
                    centerPositions[x] + ((centerRadius / 2) * scaleFactors[x]),
                    centerPositions[y] + ((centerRadius / 2) * scaleFactors[y])
            );

            mMinuteHandPath.arcTo(
                    rc2,
                    - centerAngleD + minRotD,
                    centerAngleD * 2,
                    false
            );

            rc = new RectF(
                    centerPositions[x] + minX0r + minXbr - (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY0r + minYbr - (scaleFactors[y] * minAngleRad),
                    centerPositions[x] + minX0r + minXbr + (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY0r + minYbr + (scaleFactors[y] * minAngleRad)
            );
            mMinuteHandPath.arcTo(rc, 180 * minRot / (float) Math.PI, 90, false);

            rc = new RectF(
                    centerPositions[x] + minX0r + minXar - (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY0r + minYar - (scaleFactors[y] * minAngleRad),
                    centerPositions[x] + minX0r + minXar + (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY0r + minYar + (scaleFactors[y] * minAngleRad)
            );
            mMinuteHandPath.arcTo(rc, (minRot + (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);

            mMinuteHandPath.moveTo(centerPositions[x] + minX1r + minXa, centerPositions[y] + minY1r + minYa);
            mMinuteHandPath.lineTo(centerPositions[x] + minX2r + minXa, centerPositions[y] + minY2r + minYa);

            mMinuteHandPath.moveTo(centerPositions[x] + minX1r + minXb, centerPositions[y] + minY1r + minYb);
            mMinuteHandPath.lineTo(centerPositions[x] + minX2r + minXb, centerPositions[y] + minY2r + minYb);

            // The tip piece runs from the left edge at the mid point, to the tip base, to the
            // point, to the right side of the base, then around two rounded corners back to where
            // it started. Unlike the shaft, it has area, so FILL paints it.
            mMinuteHandPath.moveTo(centerPositions[x] + minX2r + minXa, centerPositions[y] + minY2r + minYa);

            mMinuteHandPath.lineTo(centerPositions[x] + minX3 + minXa, centerPositions[y] + minY3 + minYa);

            mMinuteHandPath.lineTo(centerPositions[x] + minX4, centerPositions[y] + minY4);
            mMinuteHandPath.lineTo(centerPositions[x] + minX3 + minXb, centerPositions[y] + minY3 + minYb);

            rc = new RectF(
                    centerPositions[x] + minX2r + minXbr - (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY2r + minYbr - (scaleFactors[y] * minAngleRad),
                    centerPositions[x] + minX2r + minXbr + (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY2r + minYbr + (scaleFactors[y] * minAngleRad)
            );
            mMinuteHandPath.arcTo(rc, 180 * minRot / (float) Math.PI, 90, false);
            rc = new RectF(
                    centerPositions[x] + minX2r + minXar - (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY2r + minYar - (scaleFactors[y] * minAngleRad),
                    centerPositions[x] + minX2r + minXar + (scaleFactors[x] * minAngleRad),
                    centerPositions[y] + minY2r + minYar + (scaleFactors[y] * minAngleRad)
            );
            mMinuteHandPath.arcTo(rc, (minRot + (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);

            // The inset starts past the mid point by its margin and corner radius, follows the
            // smaller tip, and closes with two rounded rear corners.
            mPhosphorescentPath.reset();
            mPhosphorescentPath.moveTo(centerPositions[x] + phminXsr + phminXa, centerPositions[y] + phminYsr + phminYa);
            mPhosphorescentPath.lineTo(centerPositions[x] + minX3 + phminXa, centerPositions[y] + minY3 + phminYa);
            mPhosphorescentPath.lineTo(centerPositions[x] + phminXe, centerPositions[y] + phminYe);
            mPhosphorescentPath.lineTo(centerPositions[x] + minX3 + phminXb, centerPositions[y] + minY3 + phminYb);
            mPhosphorescentPath.lineTo(centerPositions[x] + phminXsr + phminXb, centerPositions[y] + phminYsr + phminYb);
            rc = new RectF(
                    centerPositions[x] + phminXsr + phminXbr - (scaleFactors[x] * minPhosphorescentRad),
                    centerPositions[y] + phminYsr + phminYbr - (scaleFactors[y] * minPhosphorescentRad),
                    centerPositions[x] + phminXsr + phminXbr + (scaleFactors[x] * minPhosphorescentRad),
                    centerPositions[y] + phminYsr + phminYbr + (scaleFactors[y] * minPhosphorescentRad)
            );
            mPhosphorescentPath.arcTo(rc, 180 * minRot / (float) Math.PI, 90, false);
            rc = new RectF(
                    centerPositions[x] + phminXsr + phminXar - (scaleFactors[x] * minPhosphorescentRad),
                    centerPositions[y] + phminYsr + phminYar - (scaleFactors[y] * minPhosphorescentRad),
                    centerPositions[x] + phminXsr + phminXar + (scaleFactors[x] * minPhosphorescentRad),
                    centerPositions[y] + phminYsr + phminYar + (scaleFactors[y] * minPhosphorescentRad)
            );
            mPhosphorescentPath.arcTo(rc, (minRot + (float) Math.PI / 2) * 180 / (float) Math.PI, 90, false);


            // The draw order matches the hour hand: the ambient outline is stroked, and the
            // interactive inset is painted over the filled body.
            if (inAmbient) {
                canvas.drawPath(mMinuteHandPath, mMinutePaint);
                canvas.drawPath(mMinuteHandPath, mMinutePaintStroke);
            } else {
                canvas.drawPath(mMinuteHandPath, mMinutePaint);
                canvas.drawPath(mPhosphorescentPath, mPhosphorescentPaint);
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_minute.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_minute.getResult();
            }

            return bitmap;
        }


        /**
         * Builds the second hand: a short tail, a shaft from the edge of the center disc to a
         * ring, the ring, and a segment from the ring to the end. It is drawn as a shadowed base
         * with accent-colored top parts and a center disc. The length follows the chin factor.
         */
        private Bitmap drawSecondHand(int width, int height, float seconds) {
            float secRot, chinFactor;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_second.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            secRot = seconds / 30 * (float) Math.PI;
            chinFactor = getChinFactor(secRot, height);
            float secLength = resources.getInteger(R.integer.hand_second_length) * chinFactor;
            // The ring keeps a fixed distance from the end when the chin shortens the hand. With a
            // length of 150, a ring radius of 120 and a chin factor of 0.9, the hand is 135 long
            // and the ring sits at 105.
            float secRingRadius = secLength - (resources.getInteger(R.integer.hand_second_length) - resources.getInteger(R.integer.hand_second_ring_radius));
            int secBack = resources.getInteger(R.integer.hand_second_back);
            int secRingCenterRadius = resources.getInteger(R.integer.hand_second_ring_center_radius);
            float ctrRadius = resources.getInteger(R.integer.hand_second_center_radius);

            trigoCalc[sin] = (float) Math.sin(secRot);
            trigoCalc[cos] = (float) Math.cos(secRot);

            // Points along the hand: X0 is the tail end, X1/X15 are the edges of the center disc,
            // X2/X3 are the inner and outer edges of the ring, X25 is the ring center and X4 is
            // the end. The gaps at the disc and the ring leave the center and the inside of the
            // ring open.
            float secX0 = trigoCalc[sin] * -secBack * scaleFactors[x];
            float secY0 = -trigoCalc[cos] * -secBack * scaleFactors[y];
            float secX1 = trigoCalc[sin] * -ctrRadius * scaleFactors[x];
            float secY1 = -trigoCalc[cos] * -ctrRadius * scaleFactors[y];
            float secX15 = trigoCalc[sin] * ctrRadius * scaleFactors[x];
            float secY15 = -trigoCalc[cos] * ctrRadius * scaleFactors[y];
            float secX2 = trigoCalc[sin] * (secRingRadius - secRingCenterRadius) * scaleFactors[x];
            float secY2 = -trigoCalc[cos] * (secRingRadius - secRingCenterRadius) * scaleFactors[y];
            float secX25 = trigoCalc[sin] * secRingRadius * scaleFactors[x];
            float secY25 = -trigoCalc[cos] * secRingRadius * scaleFactors[y];
            float secX3 = trigoCalc[sin] * (secRingCenterRadius + secRingRadius) * scaleFactors[x];
            float secY3 = -trigoCalc[cos] * (secRingCenterRadius + secRingRadius) * scaleFactors[y];
            float secX4 = trigoCalc[sin] * secLength * scaleFactors[x];
            float secY4 = -trigoCalc[cos] * secLength * scaleFactors[y];

            mSecondHandPath.reset();

            mSecondHandPath.addCircle(centerPositions[x] + secX25, centerPositions[y] + secY25, secRingCenterRadius * scaleFactors[x], Path.Direction.CW);

            mSecondHandPath.moveTo(centerPositions[x] + secX0, centerPositions[y] + secY0);
            mSecondHandPath.lineTo(centerPositions[x] + secX1, centerPositions[y] + secY1);

            mSecondHandPath.moveTo(centerPositions[x] + secX15, centerPositions[y] + secY15);
            mSecondHandPath.lineTo(centerPositions[x] + secX2, centerPositions[y] + secY2);

            mSecondHandPath.moveTo(centerPositions[x] + secX3, centerPositions[y] + secY3);
            mSecondHandPath.lineTo(centerPositions[x] + secX4, centerPositions[y] + secY4);

            // Layers from bottom to top: the whole hand with a shadow, then the outer segment in
            // the accent color, then the ring again in the plain hand paint, then the center disc.
            canvas.drawPath(mSecondHandPath, mSecondShadowPaint);

            canvas.drawLine(centerPositions[x] + secX3, centerPositions[y] + secY3, centerPositions[x] + secX4, centerPositions[y] + secY4, mSecondTopPaint);
            canvas.drawCircle(centerPositions[x] + secX25, centerPositions[y] + secY25, secRingCenterRadius * scaleFactors[x], mSecondPaint);

            canvas.drawCircle(centerPositions[x], centerPositions[y], ctrRadius * scaleFactors[x], mCenterHand);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_second.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_second.getResult();
            }

            return bitmap;
        }


        /**
         * The bitmap is just big enough for the pin plus a margin, and onDraw centers it on the
         * surface.
         */
        private Bitmap drawHandsPin(int width, int height) {

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float pinX = (float) width / 2;
            float pinY = (float) height / 2;
            float pinRadius = resources.getInteger(R.integer.hand_pin_radius) * scaleFactors[x];

            canvas.drawCircle(pinX, pinY, pinRadius, mCenterPin);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                canvas.drawRect(0, 0, width, height, mDebugPaint);
            }

            return bitmap;
        }

        /**
         * Draws the gauge hand at the bitmap center: a center circle and a line from half the
         * center radius out to the scaled length, at the same angle as the gauge ticks. The center
         * radius is a dimension already in pixels, so only the length is scaled.
         */
        private Bitmap drawBatteryHand(int width, int height, int battlvl, boolean inAmbient) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "drawBatteryHand...");
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_batterylvl.log(AviatorTimePiecePerf.start_draw, Calendar.getInstance().getTimeInMillis());
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // width and height are even (onDraw doubles them), so integer division before the
            // float conversion loses nothing.
            float centerX = width / 2;
            float centerY = height / 2;

            float battrot = getBatteryAngle(battlvl);
            float battLength = resources.getInteger(R.integer.hand_battery_length);
            float ctrRadius = resources.getDimension(R.dimen.hand_battery_center_radius);
            float batgX0 = centerX + (float) Math.sin(battrot) * ctrRadius / 2;
            float batgY0 = centerY + (float) Math.cos(battrot) * ctrRadius / 2;
            float batgX1 = centerX + (float) Math.sin(battrot) * battLength * scaleFactors[x];
            float batgY1 = centerY + (float) Math.cos(battrot) * battLength * scaleFactors[y];

            mBatteryPath.reset();
            mBatteryPath.addCircle(centerX, centerY, resources.getDimension(R.dimen.hand_battery_center_radius), Path.Direction.CW);

            mBatteryPath.moveTo(batgX0, batgY0);
            mBatteryPath.lineTo(batgX1, batgY1);

            canvas.drawPath(mBatteryPath, mBatteryPaint);

            // The inner pin dot is drawn only on the interactive, non-forced face; the cached
            // bitmap is rebuilt when setPaints or onPropertiesChanged drop it.
            if (!inAmbient && !forceAmbient) {
                canvas.drawCircle(centerX, centerY, resources.getDimension(R.dimen.hand_battery_pin_radius), mBatteryPin);
            }

            // Records the level this bitmap shows, which onDraw compares against the current
            // level.
            mDisplayBattLevel = battlvl;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                canvas.drawRect(0, 0, width, height, mDebugPaint);
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                perf_batterylvl.log(AviatorTimePiecePerf.end_draw, Calendar.getInstance().getTimeInMillis());
                perf_batterylvl.getResult();
            }
            return bitmap;
        }

        /**
         * Draws the date window in its own bitmap. It must run after mCalendar has been set for
         * the frame, because it copies that time into mDisplayDate.
         */
        private Bitmap drawDate(int width, int height) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Draw date...");
            }

            // Copies the frame time, so the change check in onDraw compares against the day
            // actually drawn.
            mDisplayDate.setTime(mCalendar.getTime());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            RectF rect = new RectF();

            float centerX = width / (float) 2;
            float centerY = height / (float) 2;

            rect.set(
                    centerX - resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2,
                    centerY - resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] / 2,
                    centerX + resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2,
                    centerY + resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] / 2
            );

            // The fill goes first, the text over it, then the border and the divider on top, so
            // the strokes are not covered.
            canvas.drawRoundRect(
                    rect,
                    resources.getInteger(R.integer.date_rect_radius) * scaleFactors[x],
                    resources.getInteger(R.integer.date_rect_radius) * scaleFactors[y],
                    mDateRectFillPaint
            );

            // Text size is rounded to whole pixels of date_size times the horizontal scale.
            mDateTextPaint.setTextSize(Math.round(resources.getInteger(R.integer.date_size) * scaleFactors[x]));

            // The window is split into a wide left cell of width date_rect_width -
            // date_rect_height - date_rect_correction for the weekday and a right cell of width
            // date_rect_height + date_rect_correction for the day number. Each text is centered in
            // its cell, with the baseline 0.36 of the scaled size below the middle.
            canvas.drawText(
                    mWeekDays[mDisplayDate.get(Calendar.DAY_OF_WEEK) - 1],
                    centerX - resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2
                            + (resources.getInteger(R.integer.date_rect_width) - resources.getInteger(R.integer.date_rect_height) - resources.getInteger(R.integer.date_rect_correction)) * scaleFactors[x] / 2,
                    resources.getInteger(R.integer.date_size) * scaleFactors[y] * 0.36f + centerY,
                    mDateTextPaint
            );
            canvas.drawText(
                    String.valueOf(mDisplayDate.get(Calendar.DATE)),
                    centerX + resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2
                            - (resources.getInteger(R.integer.date_rect_height) + resources.getInteger(R.integer.date_rect_correction)) * scaleFactors[x] / 2,
                    resources.getInteger(R.integer.date_size) * scaleFactors[y] * 0.36f + centerY,
                    mDateTextPaint
            );

            canvas.drawRoundRect(
                    rect,
                    resources.getInteger(R.integer.date_rect_radius) * scaleFactors[x],
                    resources.getInteger(R.integer.date_rect_radius) * scaleFactors[y],
                    mDateRectStrokePaint
            );

            // The vertical divider sits where the right cell starts, one cell width in from the
            // right edge of the window.
            canvas.drawLine(
                    centerX + resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2 - (resources.getInteger(R.integer.date_rect_height) + resources.getInteger(R.integer.date_rect_correction)) * scaleFactors[x],
                    centerY - resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] / 2,
                    centerX + resources.getInteger(R.integer.date_rect_width) * scaleFactors[x] / 2 - (resources.getInteger(R.integer.date_rect_height) + resources.getInteger(R.integer.date_rect_correction)) * scaleFactors[x],
                    centerY + resources.getInteger(R.integer.date_rect_height) * scaleFactors[y] / 2,
                    mDateRectStrokePaint
            );

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                canvas.drawRect(0, 0, width, height, mDebugPaint);
            }

            return bitmap;
        }

        /**
         * Builds a bottom-aligned shape with rounded top corners, filled with a vertical gradient,
         * sized to the peek card.
         */
        private Bitmap drawPeekCardMask(int width, int height) {

            Path path;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float cornerRadius;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Set PeekCard mask bitmap");
            }

            cornerRadius = resources.getInteger(R.integer.mask_peek_card_round) * scaleFactors[y];

            // The gradient is built only when the paint has no shader, so the end height of the
            // first mask is reused for every later mask.
            if (mPeekCardPaint.getShader() == null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Set PeekCard mask Shader");
                }
                mPeekCardPaint.setShader(new LinearGradient(
                        0, 0,
                        0, height - resources.getInteger(R.integer.mask_peek_card_gradient) * scaleFactors[y],
                        resources.getColor(R.color.peekcard_background_1),
                        resources.getColor(R.color.peekcard_background_2),
                        Shader.TileMode.CLAMP
                ));
            }

            // The outline goes up the left side, around the top-left corner, across the top,
            // around the top-right corner and down the right side. The fill closes it along the
            // bottom edge.
            path = new Path();
            path.moveTo(0, height);
            path.lineTo(0, cornerRadius);
            path.arcTo(new RectF(0, 0, cornerRadius * 2, cornerRadius * 2), 180, 90);
            path.lineTo(width - cornerRadius, 0);
            path.arcTo(new RectF(width - cornerRadius * 2, 0, width, cornerRadius * 2), 270, 90);
            path.lineTo(width, height);
            path.moveTo(0, height);
            canvas.drawPath(path, mPeekCardPaint);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                canvas.drawPath(path, mDebugPaint);
            }

            return bitmap;
        }


        /**
         * Returns the share of a radial length that stays above the chin. Inside the chin band it
         * gives (h/2 - chin) / cos(angle - PI) / (h/2), which clamps the vertical reach of a
         * length of h/2 to the chin top. For h = 320, chin = 30 and a direction 18° off straight
         * down, that is 130 / 0.951 / 160 ≈ 0.854; elsewhere it is 1.
         */
        private float getChinFactor(float angle, float height) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "getChinFactor... ");
            }

            float chinFactor, radius;

            height = height / 2;
            // This uses the same band test as drawDial: the downward share of the direction must
            // pass (h - 2·chin) / h. With no chin the ratio is 1 and the factor stays 1.
            if (-Math.cos(angle) > scaleFactors[c]) {
                radius = height - (float) mChinSize;
                chinFactor = radius / (float) Math.cos(Math.abs(angle - (float) Math.PI)) / height;
            } else
                chinFactor = 1;

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "chinFactor: " + chinFactor);
            }

            return chinFactor;
        }

        /**
         * Design units map onto the surface through factor_of: if factor_of were 400 and the
         * screen 320 px wide, the x factor would be 0.8, and a length of 150 would become 120 px.
         * Width and height are scaled separately, so non-square surfaces stretch the dial.
         */
        private void updateScaleFactors(int width, int height) {
            int factor;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Update Scale Factors...");
            }

            factor = resources.getInteger(R.integer.factor_of);
            scaleFactors[x] = (float) width / (float) factor;
            scaleFactors[y] = (float) height / (float) factor;
            // The chin ratio uses the chin height twice, so the band test in getChinFactor starts
            // where the straight-down radius would reach the chin top.
            scaleFactors[c] = (height - mChinSize * 2f) / height;


            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Scale Factors x: " + scaleFactors[x]);
                Log.d(TAG, "Scale Factors y: " + scaleFactors[y]);
                Log.d(TAG, "Scale Factors c: " + scaleFactors[c]);
            }
        }

        private void updateCenters(int width, int height) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Update center positions...");
            }

            // The centers are the exact middle of the bounds; all dial and hand geometry is placed
            // relative to them.
            centerPositions[x] = (float) width / 2;
            centerPositions[y] = (float) height / 2;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "x: " + centerPositions[x]);
                Log.d(TAG, "y: " + centerPositions[y]);
            }
        }

        @Override
        public void onPeekCardPositionUpdate(Rect bounds) {
            // Moving or resizing the peek card only asks for a redraw; onDraw rebuilds the ambient
            // mask when its size changed.
            super.onPeekCardPositionUpdate(bounds);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPeekCardPositionUpdate: " + bounds.toString());
            }
            invalidate();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onVisibilityChanged: " + visible);
            }

            if (visible) {
                // Connecting is asynchronous; the data listener is added in onConnected, not here.
                mGoogleApiClient.connect();
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
            } else {
                // The listener is removed before disconnecting, and only when the client is
                // connected, since removeListener needs a live connection.
                unregisterReceiver();
                if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * The flag stops double registration when visibility toggles; unregisterReceiver uses the
         * same flag to avoid unregistering twice.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AviatorTimePieceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            AviatorTimePieceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateTimer");
            }

            // Pending messages are removed first, so repeated calls never run two redraw chains.
            // When the timer should run, the first frame is queued at once.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Runs only while the face is visible and really interactive; forced flat mode does not
         * stop it.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Fetches the stored config through AviatorTimePieceUtil. The callback writes that map
         * back through putConfigDataItem and applies it to the face, so settings saved earlier
         * take effect when the client connects.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            AviatorTimePieceUtil.fetchConfigDataMap(mGoogleApiClient,
                    new AviatorTimePieceUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Load config on startup: " + startupConfig.toString());
                            }
                            AviatorTimePieceUtil.putConfigDataItem(mGoogleApiClient, startupConfig);
                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Only changed items on the exact path /aviatortimepiece/config are applied. The
            // buffer is closed in finally, even when applying one item throws.
            try {
                for (DataEvent dataEvent : dataEvents) {
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    if (!dataItem.getUri().getPath().equals(
                            "/aviatortimepiece/config")) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Config DataItem updated:" + config);
                    }
                    updateUiForConfigDataMap(config);
                }
            } finally {
                dataEvents.close();
            }
        }

        /**
         * Applies each known key. The frame rate, the debug message and forced flat mode mark the
         * face for a redraw. The accent color is only queued in newColorTouch and applied by
         * onDraw on its next frame, so it does not trigger a redraw here. Unknown keys are
         * skipped.
         */
        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "updateUiForConfigDataMap, Found watch face config key: " + configKey);
                }
                // Key names come from string resources, except "msg", which is matched as a
                // literal.
                if (configKey.equals(resources.getString(R.string.setting_bps_key))) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Apply new FPS setting on watchface");
                    }
                    updateFPS(config.getInt(resources.getString(R.string.setting_bps_key)));
                    uiUpdated = true;
                } else if (configKey.equals("msg")) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Apply new debug message on watchface");
                    }
                    debugMsg = "--" + config.getString(configKey) + "--";
                    uiUpdated = true;
                } else if (configKey.equals(resources.getString(R.string.setting_color_touch_key))) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Apply new color touch setting on watchface");
                    }
                    newColorTouch = config.getString(configKey);
                } else if (configKey.equals(resources.getString(R.string.setting_force_flat_key))) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Apply new forceflat setting");
                    }
                    // This only raises the static flags; the paints and the interactive background
                    // change on the frame that the invalidate below triggers.
                    updateForceAmbient(config.getBoolean(resources.getString(R.string.setting_force_flat_key)));
                    uiUpdated = true;
                }
            }
            if (uiUpdated) {
                invalidate();
            }
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnected: " + connectionHint);
            }
            // Adding the listener before loading the startup config means a change that arrives
            // during the fetch is still delivered.
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            updateConfigDataItemAndUiOnStartup();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Suspension and failure are only logged, so the face keeps its current settings until
            // a later connect succeeds.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionSuspended: " + cause);
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onConnectionFailed: " + result);
            }
        }
    }
}
