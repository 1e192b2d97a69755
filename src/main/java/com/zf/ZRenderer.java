/*
 * Drives a native renderer from GLSurfaceView's render thread and feeds it input gathered on other
 * threads. Touch events from onTouchEvent go into a static array of five per-pointer TouchSequence
 * queues, which merge repeated moves and drop actions that break the DOWN, MOVE, UP or CANCEL
 * order. onDrawFrame drains these queues once per frame. It then passes the latest accelerometer
 * reading, remapped to the screen rotation by onSensorChanged, and calls native drawing with the
 * elapsed milliseconds. Native view setup runs once from the draw loop. A frame limiter sleeps
 * only when MAX_FPS is set below 60.
 */
package com.zf;

import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class ZRenderer implements GLSurfaceView.Renderer {
    protected static final int delayedFrames = 200;
    /**
     * With the string shown this is false, so native view setup runs on the first frame and
     * drawing is never held back.
     */
    protected static final boolean delayedDebug = "release".contains("debug");
    /**
     * Static and indexed by pointer id, so all renderer instances share the same queues.
     */
    protected static TouchSequence[] touchsequences;
    protected static int MAX_FPS = 62;
    /**
     * Integer division: 1000 / 62 gives 16 milliseconds.
     */
    protected static long FRAME_LENGTH = 1000 / MAX_FPS;
    protected static final int MAX_TOUCHES = 5;
    protected float[] accelerometerValues = {0, 0, 0};
    /**
     * Static timestamps; mills is the start of the current frame and dt is its gap from the
     * previous one.
     */
    static long mills, oldmills, dt;
    int delay = 0;

    public int height, width;
    public AssetManager assetManager;
    public ZJNIManager jniManager;

    static {
        touchsequences = new TouchSequence[MAX_TOUCHES];

        for (int i = 0; i < MAX_TOUCHES; ++i) {
            touchsequences[i] = new TouchSequence();
        }
    }

    private native void nativeSurfaceCreated();

    private native void nativeSurfaceChanged(long width, long height);

    private native void nativeDrawFrame(long dt);

    private native void nativeViewCreated(ZJNIManager jniManager, AssetManager assetManager);

    private native void nativePassAccelerometer(float x, float y, float z);

    private native void nativePassTouch(float x, float y, int touch, int action);

    public native void nativeOnPause();

    public native void nativeOnResume();

    public native void nativeOnDestroy();

    public native boolean nativeBackPressed();

    public native boolean nativeMenuPressed();

    public native void nativeSaveState(Bundle outState);

    public native void nativeRestoreState(Bundle outState);

    public native void nativeEmulateResolution(int emulatedResX, int emulatedResY);

    public native void nativeResetEmulatedResolution();

    /**
     * Pointer ids 5 and above are dropped, and the id, not the event index, selects the queue and
     * later becomes the native touch index.
     */
    protected void addEventToTouchSequences(int index, MotionEvent event, TouchSequence.TouchAction touchAction) {
        int i = MotionEventCompat.getPointerId(event, index);
        if (i < MAX_TOUCHES) {
            touchsequences[i].addEvent(touchAction, MotionEventCompat.getX(event, index), MotionEventCompat.getY(event, index));
        }
    }

    /**
     * Each row holds the sign for x, the sign for y, the source axis for x and the source axis for
     * y. For rotation 1, x becomes -values[1] and y becomes -values[0]. z is passed through.
     */
    static void canonicalOrientationToScreenOrientation(int screenRotation, float[] accelVals, float[] result) {
        int[][] matrix = new int[][]{
                {1, -1, 0, 1},  //0 = Surface.ROTATION_0
                {-1, -1, 1, 0}, //1= Surface.ROTATION_90
                {-1, 1, 0, 1},  //2= Surface.ROTATION_180
                {1, 1, 1, 0}  //3= Surface.ROTATION_270
        };

        result[0] = matrix[screenRotation][0] * accelVals[matrix[screenRotation][2]];
        result[1] = matrix[screenRotation][1] * accelVals[matrix[screenRotation][3]];
        result[2] = accelVals[2];
    }

    /**
     * Ends every open touch with CANCEL; queues already at UP or CANCEL are left unchanged.
     */
    public void clearTouchQueue() {
        for (int i = 0; i < MAX_TOUCHES; ++i) {
            touchsequences[i].cancel();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        nativeSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The first frame has no previous time, so oldmills is set to mills and dt comes out 0.
        oldmills = mills;
        mills = System.currentTimeMillis();

        if (oldmills == 0) oldmills = mills;
        dt = mills - oldmills;
        boolean shouldDraw = true;

        if (delayedDebug) {
            delay++;
            // In the delayed case, setup happens on frame 200 and drawing starts on frame 201.
            if (delay == delayedFrames) nativeViewCreated(jniManager, assetManager);
            shouldDraw = delay > delayedFrames;
        } else {
            // delay only works as a done flag here, so setup happens once.
            if (delay == 0) {
                nativeViewCreated(jniManager, assetManager);
                delay = 1;
            }
        }

        if (!shouldDraw) return;

        for (int i = 0; i < MAX_TOUCHES; ++i) {
            // Checked first because drainEvents reads the last pending event and needs a non-empty
            // queue.
            if (touchsequences[i].hasEvents()) {
                List<TouchSequence.TouchEvent> events = touchsequences[i].drainEvents();
                for (TouchSequence.TouchEvent event : events) {
                    // The action is passed as its enum ordinal, so the TouchAction order is part
                    // of the contract with native code.
                    nativePassTouch(event.x, event.y, i, event.action.ordinal());
                }
            }
        }

        nativePassAccelerometer(accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);
        drawFrame(dt);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeSurfaceCreated();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_MOVE:
                int touchCount = MotionEventCompat.getPointerCount(event);

                for (int i = 0; i < touchCount; ++i) {
                    addEventToTouchSequences(i, event, TouchSequence.TouchAction.MOVE);
                }

                break;
            case MotionEvent.ACTION_UP:
                // A single-pointer DOWN or UP always concerns the pointer at index 0.
                addEventToTouchSequences(0, event, TouchSequence.TouchAction.UP);
                break;
            case MotionEvent.ACTION_DOWN:
                addEventToTouchSequences(0, event, TouchSequence.TouchAction.DOWN);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // For secondary pointers the action index picks which pointer went up or down.
                addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchAction.UP);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchAction.DOWN);
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0, count = MotionEventCompat.getPointerCount(event); i < count; ++i) {
                    addEventToTouchSequences(i, event, TouchSequence.TouchAction.CANCEL);
                }
                break;
        }

        // Every event is claimed, including those of unhandled action types.
        return true;
    }

    /**
     * The readings are stored in place; native code gets them on the next frame.
     */
    public void onSensorChanged(SensorEvent event, int screenOrientation) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            canonicalOrientationToScreenOrientation(screenOrientation, event.values, accelerometerValues);
        }
    }

    private void drawFrame(long dt) {
        nativeDrawFrame(dt);

        // At the default 62 this branch is skipped. After setFps(30), FRAME_LENGTH is 33, so a
        // frame that took 10 ms since mills sleeps 23 ms.
        if (MAX_FPS < 60) {
            long mills2 = System.currentTimeMillis();
            long delta = mills2 - mills;
            if (delta < FRAME_LENGTH) {
                try {
                    Thread.sleep(FRAME_LENGTH - delta);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    public void setFps(int fps) {
        MAX_FPS = fps;
        FRAME_LENGTH = 1000 / MAX_FPS;
    }

    /**
     * Per-pointer queue filled from the UI thread and drained on the render thread; all access is
     * synchronized.
     */
    static class TouchSequence {

        enum TouchAction {
            DOWN, MOVE, UP, CANCEL
        }

        class TouchEvent {
            public float x;
            public float y;
            public TouchAction action;

            TouchEvent(TouchAction action, float x, float y) {
                this.action = action;
                this.x = x;
                this.y = y;
            }

            void update(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        /**
         * Remembers the last action already drained, so ordering checks still work when the queue
         * is empty.
         */
        TouchAction lastAction = TouchAction.UP;
        LinkedList<TouchEvent> pending = new LinkedList<TouchEvent>();

        public synchronized List<TouchEvent> drainEvents() {
            // Returns a copy so the render thread can iterate while new events are added.
            List<TouchEvent> result = (List<TouchEvent>) pending.clone();
            lastAction = pending.getLast().action;
            pending.clear();
            return result;
        }

        public synchronized void addEvent(TouchAction action, float x, float y) {
            boolean hasEvents = true;
            TouchAction lastEventAction;
            // An empty queue is checked against the last drained action instead.
            if (pending.isEmpty()) {
                hasEvents = false;
                lastEventAction = lastAction;
            } else {
                lastEventAction = pending.getLast().action;
            }

            // The call chain looks like this:
            // DOWN [MOVE]* (UP|CANCEL)

            switch (action) {
                case DOWN:
                    if (lastEventAction == TouchAction.UP || lastEventAction == TouchAction.CANCEL) {
                        pending.addLast(new TouchEvent(action, x, y));
                    }
                    break;

                case CANCEL:
                case UP:
                    if (lastEventAction == TouchAction.DOWN || lastEventAction == TouchAction.MOVE) {
                        pending.addLast(new TouchEvent(action, x, y));
                    }
                    break;

                case MOVE:
                    // Several moves in one frame collapse into one event at the newest position.
                    // After a drain the move lives only in lastAction, so a new event is added
                    // rather than changing a delivered one.
                    if (lastEventAction == TouchAction.MOVE && hasEvents) {
                        pending.getLast().update(x, y);
                    } else if (lastEventAction == TouchAction.DOWN || lastEventAction == TouchAction.MOVE) {
                        pending.addLast(new TouchEvent(action, x, y));
                    }

                    break;
            }
        }

        public synchronized boolean hasEvents() {
            return !pending.isEmpty();
        }

        public synchronized void cancel() {
            // Goes through the same rules, so a CANCEL is queued only while a touch is in
            // progress.
            addEvent(TouchAction.CANCEL, -1000000, -1000000);
        }

        @Override
        public synchronized String toString() {
            String s = lastAction.toString() + ":";

            for (TouchEvent e : pending) {
                s += e.action.toString() + "->";
            }

            return s;
        }
    }
}
