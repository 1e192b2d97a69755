/*
 * Bridges native text-input objects to hidden Android EditText views, so that the soft keyboard
 * can type into native code. Native code announces each object by pointer through instanceCreated.
 * Later calls look that pointer up in a concurrent map and post their work to the UI thread. Each
 * keyboard instance owns an invisible off-screen EditText whose filter and watcher run on the UI
 * thread. They forward every edit to native callbacks on the GL thread through view.queueEvent,
 * then wait on a ConditionVariable until the callback returns. So the UI thread stalls on the GL
 * thread for each keystroke, and native code decides whether the change stands.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zf.utils.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZKeyboardManager {
    private static final String TAG = "KeyboardManager";
    protected Activity activity;
    protected GLSurfaceView view;
    /**
     * Keyed by the native pointer; written from the caller of instanceCreated and removed later on
     * the UI thread, hence the concurrent map.
     */
    private Map<Long, KeyboardInstance> nativeInstances = new ConcurrentHashMap<Long, KeyboardInstance>();
    private RelativeLayout layout;

    ZKeyboardManager(Activity activity, GLSurfaceView view, RelativeLayout layout) {
        this.activity = activity;
        this.view = view;
        this.layout = layout;

        // Keeps the keyboard from opening on its own; it appears only through showKeyboard.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Asks native code whether replacing length characters at location with replacement is
     * allowed; it runs on the GL thread.
     */
    protected native boolean nativeShouldChangeText(long text, String replacement, int location, int length);

    protected native void nativeReturnPressed(long text);

    protected native void nativeTextChanged(long text, String newText);

    /**
     * One native text object and its hidden EditText; the three notify and check methods share one
     * ConditionVariable, so each waits for its own GL task before the next starts.
     */
    private class KeyboardInstance {
        /**
         * Volatile because detach writes it on the caller's thread while queued GL tasks read it.
         */
        private volatile long nativePtr;
        private volatile boolean shouldChange;
        private ConditionVariable lock;
        public EditText editText;

        /**
         * The EditText is built later on the UI thread, so editText stays null until that posted
         * task runs; tasks posted afterwards from another thread run in order behind it.
         */
        public KeyboardInstance(long ptr) {
            this.nativePtr = ptr;
            lock = new ConditionVariable();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createView();
                }
            });
        }

        private void createView() {
            Logger.info(TAG, "ZKeyboardManager instanceCreated ui");

            editText = new EditText(activity);
            // Multi-line is set so the Enter key produces a newline that the filter can catch as a
            // return press.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            // Keeps the keyboard from opening its full-screen extract editor, which would show the
            // hidden text.
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);

            // Returning null accepts the edit; returning the replaced range of dest keeps the old
            // text there, which rejects it.
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    String sourceText = source.toString();
                    CharSequence retval = null;
                    // Any newline in the inserted text counts as a return press, and the whole
                    // insertion is dropped.
                    if (sourceText.contains("\n")) {
                        notifyReturnPressed();
                        retval = dest.subSequence(dstart, dend);
                    } else {
                        // Typing "a" at the end of "hi" gives source "a", dstart 2, dend 2, so
                        // native code sees ("a", 2, 0); deleting the last character gives ("", 1,
                        // 1).
                        boolean result = checkChange(sourceText.substring(start, end), dstart, dend - dstart);
                        if (!result) {
                            retval = dest.subSequence(dstart, dend);
                        }
                    }

                    return retval;
                }
            };

            editText.setFilters(new InputFilter[]{filter});

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Native code receives the full text after each accepted change, not just the
                    // difference.
                    notifyTextChanged(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            // A zero-size view pushed 1000 pixels off the top-left can still hold focus and take
            // keyboard input without being seen.
            RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(0, 0);
            editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            editTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            editTextParams.setMargins(-1000, -1000, 0, 0);
            layout.addView(editText, editTextParams);

            // make invisible
            editText.setBackgroundColor(0x00000000);
            editText.setCursorVisible(false);
            editText.setTextColor(0x00000000);
        }

        public void clearText() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editText.setText("");
                }
            });
        }

        public void setText(final String text) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setText also passes through the filter and the watcher, so native code is
                    // asked about and told of this text as well, and may keep the old text.
                    editText.setText(text);
                    // Puts the caret after the new text so further typing appends.
                    editText.setSelection(editText.length());
                }
            });
        }

        /**
         * Called from the filter on the UI thread; it returns only after the GL thread has run the
         * native check.
         */
        public boolean checkChange(final String text, final int location, final int length) {
            // Closing before queueing makes block wait for this task's open, not for one left over
            // from an earlier call.
            lock.close();

            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Written on the GL thread and read after block returns; volatile makes the
                    // value visible to the UI thread.
                    shouldChange = nativeShouldChangeText(nativePtr, text, location, length);
                    lock.open();
                }
            });

            lock.block();

            return shouldChange;
        }

        /**
         * Blocks like checkChange, so the return press is handled natively before the filter drops
         * the newline.
         */
        public void notifyReturnPressed() {
            lock.close();

            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeReturnPressed(nativePtr);
                    lock.open();
                }
            });

            lock.block();
        }

        /**
         * Runs after every accepted edit, including those made by setText and clearText.
         */
        public void notifyTextChanged(final String newText) {
            lock.close();

            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeTextChanged(nativePtr, newText);
                    lock.open();
                }
            });

            lock.block();
        }

        /**
         * Zeroing the pointer right away means GL tasks queued after this point pass 0 instead of
         * the destroyed object.
         */
        public void detach() {
            this.nativePtr = 0;
        }
    }

    /**
     * Called with the native object's pointer; the same pointer must be passed to every later call
     * for this instance.
     */
    public void instanceCreated(long ptr) {
        Logger.info(TAG, "ZKeyboardManager instanceCreated gl");

        KeyboardInstance instance = new KeyboardInstance(ptr);
        nativeInstances.put(ptr, instance);
    }

    /**
     * The pointer is detached at once, but the view and map entry go only when the UI task runs,
     * so a lookup in between still finds the instance.
     */
    public void instanceDestroyed(final long ptr) {
        Logger.info(TAG, "ZKeyboardManager instanceDestroyed gl");
        final KeyboardInstance instance = nativeInstances.get(ptr);

        instance.detach();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "ZKeyboardManager instanceDestroyed ui");
                layout.removeView(instance.editText);
                nativeInstances.remove(ptr);
            }
        });
    }

    public void clear(long ptr) {
        KeyboardInstance instance = nativeInstances.get(ptr);
        instance.clearText();
    }

    public void setText(long ptr, String text) {
        KeyboardInstance instance = nativeInstances.get(ptr);
        instance.setText(text);
    }

    /**
     * The lint check is suppressed because the newer clipboard class is used only behind the
     * version check below.
     */
    @SuppressLint("NewApi")
    public void copyToClipboard(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied text also serves as the clip's label.
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
            }
        });
    }

    /**
     * Focus is requested first because the input method shows the keyboard only for the focused
     * view.
     */
    public void showKeyboard(long ptr) {
        final KeyboardInstance instance = nativeInstances.get(ptr);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                instance.editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(instance.editText, 0);
            }
        };

        activity.runOnUiThread(r);
    }

    /**
     * The window token of the hidden EditText identifies the window whose keyboard should close.
     */
    public void hideKeyboard(long ptr) {
        final KeyboardInstance instance = nativeInstances.get(ptr);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(instance.editText.getWindowToken(), 0);

            }
        };
        activity.runOnUiThread(r);
    }
}
