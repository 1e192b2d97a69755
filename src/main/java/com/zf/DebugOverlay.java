/*
 * Builds a debug panel over the renderer's view. It shows device details, lets the user emulate a
 * screen resolution from a preset list or from typed width and height, sets the renderer's frame
 * rate from a text field, and refreshes native and JVM heap figures every second. UI callbacks
 * turn choices into emulateResolution or resetResolution, which hand the native renderer calls to
 * view.queueEvent. The preset spinner and the size fields are chained: picking a preset writes
 * both fields through setSize, and each field change emulates again through the size watcher.
 */
package com.zf;

import android.app.Activity;
import android.os.Debug;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldelix.ctrm.no_connectivity.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DebugOverlay {
    protected ZView view;
    protected ZRenderer renderer;
    protected View overlay = null;

    /**
     * Assigned after sizeWatcher is built; the watcher reads them only when text changes, which
     * first happens after both are set.
     */
    protected TextView widthField, heightField;

    public DebugOverlay(final Activity activity, final RelativeLayout root, final ZView glView, ZRenderer renderer) {
        this.view = glView;
        this.renderer = renderer;

        overlay = View.inflate(activity, R.layout.debug_view, null);
        root.addView(overlay);

        // The object stored under ZView.SYSTEM_INFO is cast to ZSystemInfo, so a different type
        // stored there throws ClassCastException here.
        ZSystemInfo sysInfo = (ZSystemInfo) renderer.jniManager.get(ZView.SYSTEM_INFO);

        ((TextView) overlay.findViewById(R.id.infoDeviceNameValue)).setText(
                String.format("%s %s", sysInfo.getDeviceManufacturer(), sysInfo.getModel())
        );

        ((TextView) overlay.findViewById(R.id.infoAndroidVersionValue)).setText(sysInfo.getOSVersionAsString());
        ((TextView) overlay.findViewById(R.id.infoAndroidIDValue)).setText(sysInfo.getAndroidId());

        // Snapshot taken at construction for the THIS DEVICE preset; the reset button instead
        // reads renderer.width and height when clicked.
        final int width, height;
        width = renderer.width;
        height = renderer.height;

        // careful -- height = smallSide, width = largeSide
        Spinner resolutionSpinner = (Spinner) overlay.findViewById(R.id.resolutions);

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> positionAdapter, View positionView, int index, long id) {
                // Resolution keeps the short side in height, so the height is passed as the width:
                // Small, built as (240, 320), is emulated 240 wide by 320 high.
                Resolution resolution = (Resolution) positionAdapter.getItemAtPosition(index);

                DebugOverlay.this.emulateResolution(resolution.height, resolution.width);
                // setSize changes each field in turn and the size watcher fires for each, so one
                // pick queues this emulation plus two more, the first pairing the new width with
                // the old height.
                DebugOverlay.this.setSize(resolution.height, resolution.width);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The spinner shows each entry through Resolution.toString, long side first, for example
        // (320x240) - Small.
        ArrayAdapter<Resolution> adapter = new ArrayAdapter<Resolution>(activity, android.R.layout.simple_spinner_item, new Resolution[] {
                new Resolution("THIS DEVICE", width, height),
                new Resolution("Small", 240, 320),
                new Resolution("Small Long", 240, 400),
                new Resolution("iPhone 3G", 320, 480),
                new Resolution("Phone 2012", 480, 800),
                new Resolution("Phone 2012", 480, 854),
                new Resolution("-test quad LQ, r=1.25", 640, 800),
                new Resolution("Motorola RAZR", 540, 960),
                new Resolution("iPhone 4S", 640, 960),
                new Resolution("-test tall HQ, r=2.1 (Acer)", 480, 1024),
                new Resolution("Tablet 2011", 600, 1024),
                new Resolution("Tablet 2011", 720, 1024),
                new Resolution("iPad", 768, 1024),
                new Resolution("iPhone 5", 640, 1136),
                new Resolution("Phone 2013", 720, 1280),
                new Resolution("Phone 2013", 768, 1280),
                new Resolution("HD", 800, 1280),
                new Resolution("Tablet 2012", 768, 1366),
                new Resolution("Tablet 2012", 800, 1366),
                new Resolution("Nook HD", 900, 1440),
                new Resolution("FULL HD", 1080, 1920),
                new Resolution("Amazon Kindle 9", 1280, 1920),
                new Resolution("iPad Retina", 1536, 2048),
                new Resolution("NEXUS 10", 1600, 2560)
        });

        resolutionSpinner.setAdapter(adapter);

        Button resetButton = (Button) overlay.findViewById(R.id.reset);

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field edits queue emulations first, and resetResolution is called
                // afterwards, so its reset is queued after them.
                DebugOverlay.this.setSize(DebugOverlay.this.renderer.width, DebugOverlay.this.renderer.height);
                DebugOverlay.this.resetResolution();
            }
        });

        TextWatcher sizeWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int width, height;
                // Zero, negative, empty or non-numeric text in either field leaves the current
                // emulation unchanged.
                try
                {
                    width = Integer.parseInt(widthField.getText().toString());
                    height = Integer.parseInt(heightField.getText().toString());

                    if (width <= 0 || height <= 0) {
                        return;
                    }
                } catch (Exception e) {
                    // parsing failed
                    return;
                }
                DebugOverlay.this.emulateResolution(width, height);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not interested
            }

            @Override
            public void afterTextChanged(Editable s) {
                // not interested
            }
        };

        widthField = (TextView) overlay.findViewById(R.id.width);
        widthField.addTextChangedListener(sizeWatcher);
        heightField = (TextView) overlay.findViewById(R.id.height);
        heightField.addTextChangedListener(sizeWatcher);

        ((TextView) overlay.findViewById(R.id.fps)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try
                {
                    int fps = Integer.parseInt(s.toString());
                    // Only a positive whole number reaches setFps; clearing the field or typing 0
                    // keeps the previous rate.
                    if (fps > 0) DebugOverlay.this.renderer.setFps(fps);
                } catch (Exception e) {
                    // parsing failed
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        final TextView nativeHeapView = (TextView) overlay.findViewById(R.id.nativeHeapValue);
        final TextView jvmHeapView = (TextView) overlay.findViewById(R.id.jvmHeapValue);

        // Reused by every refresh; Debug.getMemoryInfo overwrites its fields each time.
        final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Native
                long sizeNativeMemory = Debug.getNativeHeapSize();
                long allocatedNativeMemory = Debug.getNativeHeapAllocatedSize();

                // Share of the native heap in use: 50 MB allocated of 200 MB gives 25.00. A zero
                // heap size gives NaN or Infinity rather than an exception, since the division is
                // done in double.
                double nativeMemoryPercentage = (double) (allocatedNativeMemory * 100) / sizeNativeMemory;

                nativeHeapView.setText(String.format(Locale.US, "%s (%d) / %s / %.2f%%",
                        formatBytes(allocatedNativeMemory),
                        allocatedNativeMemory,
                        formatBytes(sizeNativeMemory),
                        nativeMemoryPercentage
                ));

                // JVM
                Debug.getMemoryInfo(memoryInfo);
                long maxJVMMemory = Runtime.getRuntime().maxMemory();
                // JVM usage is measured as private dirty Dalvik memory, scaled from KB to bytes,
                // and compared with the runtime's maximum heap rather than its current size.
                long allocatedJVMMemory = memoryInfo.dalvikPrivateDirty * 1024; // dalvikPrivateDirty returns KB

                double jvmMemoryPercentage = (double) (allocatedJVMMemory * 100) / maxJVMMemory;

                jvmHeapView.setText(String.format(Locale.US, "%s (%d KB) / %s / %.2f%%",
                        formatBytes(allocatedJVMMemory),
                        memoryInfo.dalvikPrivateDirty,
                        formatBytes(maxJVMMemory),
                        jvmMemoryPercentage
                ));
            }
        };

        TimerTask updateMemoryTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's background thread, so it only checks visibility and posts
                // the text updates to the UI thread; while the panel is hidden, nothing is posted.
                if (overlay.getVisibility() == View.VISIBLE) {
                    activity.runOnUiThread(runnable);
                }

            }
        };

        // First run immediately, then every 1000 ms.
        new Timer().schedule(updateMemoryTask, 0, 1000);
    }

    public static String formatBytes(long bytes) {
        String result;

        if (bytes < 1024) {
            result = bytes + " B";
        } else {
            // exp is the whole number of 1024 powers: 1536 gives exp 1, K and 1.5 KB; 5,000,000
            // gives exp 2, M and 4.8 MB. Below 1024, negatives included, the raw count is printed
            // with B.
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            char prefix = "KMGTPE".charAt(exp-1);

            double byteFactor = Math.pow(1024, exp);

            result = String.format(Locale.US, "%.1f %cB", bytes / byteFactor, prefix);
        }

        return result;
    }

    void resetResolution() {
        // Handed to view.queueEvent instead of calling the native reset directly on the caller's
        // UI thread.
        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                renderer.nativeResetEmulatedResolution();
            }
        });
    }

    public void setSize(int width, int height) {

        // Each setText fires sizeWatcher, so the emulated size follows these fields.
        widthField.setText(width + "");
        heightField.setText(height + "");
    }

    void setVisible(boolean visible) {
        // GONE stops the memory timer from posting refreshes, though the timer itself keeps
        // running.
        overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void emulateResolution(final int width, final int height) {

        view.queueEvent(new Runnable() {

            @Override
            public void run() {
                renderer.nativeEmulateResolution(width, height);
            }
        });
    }

    /**
     * Constructor order is label, height, width, with height holding the short side; toString
     * prints width x height.
     */
    protected static class Resolution {
        String label;
        int height;
        int width;

        public Resolution(String label, int height, int width) {

            this.label = label;
            this.height = height;
            this.width = width;
        }

        @Override
        public String toString() {
            return new StringBuilder().append('(').append(width).append('x').append(height).append(')').append(" - ").append(label).toString();
        }
    }
}
