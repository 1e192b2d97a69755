/*
 * Gives native code a Java-side bridge to its ZActivity: vibration, URL and mail launching,
 * sharing, HTTP POST, full-screen setup and dialogs. Dialogs are built on the UI thread through
 * runOnUiThread. showListener and dismissListener add them to and remove them from the dialogs
 * set, and each dialog reports its outcome to a native method queued on activity.view. In a text
 * input popup, every edit passes through an InputFilter that calls shouldChangeText. That call
 * blocks the UI thread on mCondition until the native answer comes back. For that reason
 * showTextInputPopup creates mCondition before any edit can reach the filter.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zf.utils.Logger;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ----------------------------------------------------------------------------

public class ZActivities
{
    public static final Class<?> VIDEO_ACTIVITY = ZVideoActivity.class;

    public static final String ASSERTION_TEXT = "ASSERTION_TEXT";
    /**
     * These values are matched against popup_type in showTextInputPopup. POPUP_NORMAL and
     * POPUP_UNCANCELABLE both get plain text input; POPUP_UNCANCELABLE also makes the dialog
     * non-cancelable.
     */
    public static final int POPUP_NORMAL          = 0;
    public static final int POPUP_UNCANCELABLE    = 1;
    public static final int POPUP_PHONE_INPUT     = 2;
    public static final int POPUP_EMAIL_INPUT     = 3;

    //-------------------------------------------------------

    protected ZActivity activity;
    /**
     * This is written on the queue thread of activity.view and read on the UI thread once
     * mCondition.block returns. The open/block pair is what orders the write before the read.
     */
    private boolean textAccepted = false;
    private ConditionVariable mCondition = null;
    /**
     * The set is backed by a ConcurrentHashMap, so the listeners and hideAllPopups can change it
     * without extra locking. It holds only dialogs that are currently shown.
     */
    private Set<AlertDialog> dialogs = Collections.newSetFromMap(new ConcurrentHashMap<AlertDialog, Boolean>());

    /**
     * Every popup built here registers this listener. A dismissal by button, by cancel or by
     * hideAllPopups drops the dialog from the set. On KITKAT and newer it then calls
     * activity.reapplyUiFlags.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogs.remove((AlertDialog)dialog);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                activity.reapplyUiFlags();
        }
    };

    DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {
            dialogs.add((AlertDialog)dialog);
        }
    };
    
    //-------------------------------------------------------

    public ZActivities(Activity activity)
    {
        // The argument must really be a ZActivity, otherwise this cast throws ClassCastException.
        // The view field and reapplyUiFlags used later depend on it.
        this.activity = (ZActivity) activity;
    }

    public static SharedPreferences getSharedPreferences(Activity activity, String key, int permissions){
        return activity.getSharedPreferences(key, permissions);
    }

    @SuppressLint({ "InlinedApi", "NewApi" })
    public static Runnable makeFullScreen(final Activity activity){
        Runnable fullScreenCallback = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            final Runnable runnable;
            {
                // The flags are read once from the current decor view and frozen into
                // fullScrInititialFlags. Each later reapply sets exactly this snapshot, not a
                // fresh read.
                int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                final int fullScrInititialFlags = flags;

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().getDecorView().setSystemUiVisibility(fullScrInititialFlags);
                    }
                };
            } runnable.run();
            fullScreenCallback = runnable;
        } else {
            // requestWindowFeature has to come before the activity's content is set, so below
            // JELLY_BEAN this method must be called early in onCreate.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            final Runnable runnable = fullScreenCallback;
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A visibility of 0 means the system bars came back, so the saved flags
                        // are applied again. Between HONEYCOMB and JELLY_BEAN the listener is
                        // still registered but holds a null runnable and does nothing.
                        if(visibility==0){
                            if(runnable!=null){
                                runnable.run();
                            }
                        }
                    }
                }
            );
        }
        return fullScreenCallback;
    }

    @SuppressLint("NewApi")
    private static AlertDialog.Builder newAlertDialogBuilder(ZActivity activity){
        // The theme depends on the API level: below HONEYCOMB, the builder without a theme
        // argument; HONEYCOMB up to just below ICE_CREAM_SANDWICH, THEME_HOLO_DARK;
        // ICE_CREAM_SANDWICH and newer, THEME_DEVICE_DEFAULT_DARK.
        AlertDialog.Builder bldr = null;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            bldr = new AlertDialog.Builder(activity);
        }
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            bldr = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }
        else{
            bldr = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        }

        return bldr;
    }

    //-------------------------------------------------------

    public void disableVibrator()
    {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    public void enableVibrator()
    {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Integer.MAX_VALUE milliseconds is 2147483647 ms, about 24.8 days. In practice the
        // vibration runs until disableVibrator calls cancel.
        vibrator.vibrate(Integer.MAX_VALUE);
    }

    public void exit()
    {
        activity.finish();
    }

    public SharedPreferences getSharedPreferences(String key, int permissions){
        return activity.getSharedPreferences(key, permissions);
    }

    public void hideAllPopups(){

        // Dismissing a dialog fires dismissListener, which removes that dialog from dialogs.
        // Looping over a snapshot and clearing the set first means each dialog is dismissed once,
        // and the listener's remove then finds nothing. dismiss does not fire the cancel
        // listeners, so no native popup callback runs from here.
        Set<AlertDialog> cpy = new HashSet<AlertDialog>();
        cpy.addAll(dialogs);
        dialogs.clear();

        for(AlertDialog d : cpy){
            d.dismiss();
        }
    }

    public boolean isCallable(Intent intent) {
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent,
                                     PackageManager.MATCH_DEFAULT_ONLY);
        // Returns true when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
        // openUrl uses it so that startActivity is not called for an intent nothing can handle.
        return list.size() > 0;
    }

    /**
     * Compares the name exactly against the processName of each running app process. Any exception
     * from the lookup leaves the result false.
     */
    public boolean isRunning(String package_name){
        ActivityManager manager;
        boolean isRunning = false;
        try{
            manager =(ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();
            for(int i = 0; i < services.size(); i++){
                if(services.get(i).processName.equals(package_name)){
                    isRunning = true;
                    break;
                }
            }
        }
        catch(Exception e){ }
        return isRunning;
    }

    // TEXT INPUT POPUPS ----------------------------------------------------------
    native boolean nativeShouldChangeText(String oldText, String newText, int start, int count);

    public void openMailComposer(String to, String subject){
        try{
            // The recipient becomes the mailto URI and the subject an extra. A null chooser title
            // leaves the title to the system. Failures are only printed and logged.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",to, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            activity.startActivity(Intent.createChooser(intent, null));
        }
        catch(Exception e){
            e.printStackTrace();
            Logger.log(OPENURL_TAG, "openMailComposer failure: "+to+", "+subject);
        }
    }

    final String OPENURL_TAG = "OPENURL";
    final Pattern facebookPattern = Pattern.compile("(https?)://(www\\.)?facebook.com/([\\d]*)($|/)");
    final Pattern youtubePattern  = Pattern.compile("(https?)://(www\\.)?youtube.com/watch\\?v=([\\w-]{11})\\.*");
    final Pattern viberPattern    = Pattern.compile("(viber?)://.*");

    final String intentPrefix     = "intent://";

    public void openUrl(String url){
        try{
            Matcher facebookMatcher = facebookPattern.matcher(url);
            Matcher youtubeMatcher = youtubePattern.matcher(url);
            Matcher viberMatcher = viberPattern.matcher(url);

            String pageUrl;
            Intent intent = null;
            if(facebookMatcher.find()==true){
                pageUrl = "fb://page/" + facebookMatcher.group(3);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                // The page intent is kept only when it resolves and isRunning finds that package.
                // Otherwise intent goes back to null, so the web URL opens through the fallback
                // below.
                if(!isCallable(intent) || !isRunning("com.facebook.katana"))
                    intent = null;
            }
            else if(youtubeMatcher.find()==true){
                // YouTube links fall through to the plain ACTION_VIEW intent below.
            }
            else if(viberMatcher.find()==true){
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else if(url.startsWith(intentPrefix)){
                intent = new Intent();
                int atIdx = url.indexOf('?');
                if(atIdx < 0)
                    atIdx = url.length();
                intent.setAction(url.substring(intentPrefix.length(), atIdx));

                String params[] = url.substring(Math.min(atIdx+1, url.length())).split("&");
                for(String p : params){
                    String pc[] = p.split("=");
                    if(pc.length==2)
                        intent.putExtra(pc[0], pc[1]);
                }
            }else if(url.startsWith("file:///android_asset")){
                // Asset URLs open in WebViewActivity and return early. They skip the isCallable
                // check that applies to every other branch.
                WebViewActivity.launch(activity, url);
                return;
            }

            if(intent==null)
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            if(isCallable(intent))
                activity.startActivity(intent);
            else{
                Logger.log(OPENURL_TAG, "Url "+url+" is not callable");
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Logger.log(OPENURL_TAG, "Exception: "+url);
        }
    }

    /**
     * Blocks the calling thread while it connects, writes the body and reads the response, which
     * is what sends the body. Every failure is only printed.
     */
    public void sendPostRequest(String url, String contentType, byte[] request_body){
        try{
            URL _url = new URL(url);
            URLConnection connection = _url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);

            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(request_body);
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                if(out!=null){
                    try{
                        out.close();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Opening and closing the input stream completes the exchange. The response body is
            // never read.
            connection.getInputStream().close();

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void share(String title, String subject, String body) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // Subject and body are attached only when they are non-null. The title is used as the
        // chooser heading.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        if(subject!=null)
        	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if(body!=null)
        	intent.putExtra(Intent.EXTRA_TEXT,    body);

        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, title));
    }

    // Asks the native side on the GL thread whether the edit is allowed and waits for the answer.
    public boolean shouldChangeText(final String oldText, final String newText, final int start, final int count)
    {
        // The order matters. close resets the condition before the task is queued, so block cannot
        // return on an earlier open. It then waits until the queued task has stored textAccepted.
        // mCondition must already exist, which showTextInputPopup ensures before the filter is
        // attached.
        textAccepted = false;
        mCondition.close();
        activity.view.queueEvent(new Runnable(){@Override public void run(){
            textAccepted = nativeShouldChangeText(oldText, newText, start, count);
            mCondition.open();
        }});
        mCondition.block();
        return textAccepted;
    }

    public void showAssert(final String message)
    {
        activity.runOnUiThread(new Runnable(){@Override public void run()
        {
            // The dialog is built with a plain AlertDialog.Builder, not newAlertDialogBuilder, and
            // registers neither listener. It is therefore not in dialogs, and hideAllPopups leaves
            // it alone.
            new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle("Assertion Failed!")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .create().show();
        }});
    }
    
    public void showOKCancelPopup(final String title, final String message, final String okText, final String cancelText)
	{
        // Both buttons send their result to systemOKCancelPopupFinished on the queue of
        // activity.view, not on the UI thread: true for the OK button, false for the cancel
        // button.
        Runnable showDialog = new Runnable(){@Override public void run()
	    {
	        AlertDialog.Builder bldr = newAlertDialogBuilder(activity);

	        bldr.setTitle(title);
	        bldr.setMessage(message);

	        bldr.setPositiveButton(okText, new DialogInterface.OnClickListener() {@Override
				public void onClick(DialogInterface dialog, int which){
	            activity.view.queueEvent(new Runnable(){@Override public void run(){
	                systemOKCancelPopupFinished(true);
	            }});
	        }});
	        bldr.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {@Override
			public void onClick(DialogInterface dialog, int which){
	            activity.view.queueEvent(new Runnable(){@Override public void run(){
	                systemOKCancelPopupFinished(false);
	            }});
	        }});

	        AlertDialog dialog = bldr.create();
	        dialog.setOnShowListener(showListener);
	        dialog.setOnDismissListener(dismissListener);
	        dialog.show();
	    }};

	    activity.runOnUiThread(showDialog);
	}
	
    public void showPopup(final String title, final String message)
	{
        activity.runOnUiThread(new Runnable(){@Override public void run()
	    {
	        AlertDialog.Builder bldr = newAlertDialogBuilder(activity);

	        bldr.setTitle(title);
	        bldr.setMessage(message);

	        // The single button reports true, while a back press or touch outside reports false
	        // through the cancel listener. Both go to the same native method that
	        // showOKCancelPopup uses.
	        bldr.setNeutralButton("OK", new DialogInterface.OnClickListener() {@Override
				public void onClick(DialogInterface dialog, int which){
	            activity.view.queueEvent(new Runnable(){@Override public void run(){
	                systemOKCancelPopupFinished(true);
	            }});
	        }});
	        bldr.setOnCancelListener(new DialogInterface.OnCancelListener() {@Override
			public void onCancel(DialogInterface dialog){
	            activity.view.queueEvent(new Runnable(){@Override public void run(){
	                systemOKCancelPopupFinished(false);
	            }});
	        }});

	        AlertDialog dialog = bldr.create();
	        dialog.setOnShowListener(showListener);
	        dialog.setOnDismissListener(dismissListener);
	        dialog.show();
	    }});
	}
	
	native void systemOKCancelPopupFinished(boolean value);
    
    /**
     * The result reaches native code on the queue of activity.view in one of three ways:
     * systemTextPopupFinished with the entered text, systemTextPopupCancelled from the cancel
     * button, or systemPopupCanceled from a back press or touch outside.
     */
    public void showTextInputPopup(final String title, final String hint, final String message, final int popup_type, final String okText, final String cancelText)
    {
        Runnable showDialog = new Runnable(){@Override public void run()
        {
            AlertDialog.Builder bldr = newAlertDialogBuilder(activity);

            bldr.setTitle(title);
            if(message!=null && !message.isEmpty())
                bldr.setMessage(message);

            final EditText text = new EditText(activity);
            if(hint!=null)
                text.setHint(hint);

            switch(popup_type){
            case POPUP_PHONE_INPUT:
                text.setInputType(EditorInfo.TYPE_CLASS_PHONE|EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case POPUP_EMAIL_INPUT:
                text.setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            default:
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            }
            text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The field is limited to one line and has no extract UI. The IME therefore edits the
            // field in place, so every change passes through the filter below.
            text.setMaxLines(1);
            bldr.setView(text);

            if(popup_type==POPUP_UNCANCELABLE)
                bldr.setCancelable(false);

            // Create the condition.
            if(mCondition==null)
            	mCondition = new ConditionVariable();
            // Each edit is sent to native code before it is applied. Returning null accepts the
            // edit. Returning dest.subSequence(dstart, dend) keeps the old text of the replaced
            // span, which rejects it. For example, typing d at the end of abc gives dstart=3 and
            // dend=3; if native code refuses, the filter returns an empty string and nothing is
            // inserted.
            text.setFilters(new InputFilter[]{
               new InputFilter() {
                   @Override
                   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                       source=source.subSequence(start, end);
                       return (shouldChangeText(dest.toString(), source.toString(), dstart, dend-dstart)) ? null : dest.subSequence(dstart, dend);
                   }
               }
            });

            // A null okText falls back to "Ok". The text is read on the UI thread and only the
            // resulting String is passed to the queued task.
            bldr.setPositiveButton(okText==null ? "Ok" : okText,
                new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    final String input = text.getText().toString();
                    Logger.log("ZActivities", input);
                    activity.view.queueEvent(new Runnable(){@Override public void run(){
                        systemTextPopupFinished(input);
                    }});
                }
            });

            // Without cancelText there is no negative button, and only the cancel listener can end
            // the popup early. For POPUP_UNCANCELABLE that listener cannot fire.
            if(cancelText!=null)
                bldr.setNegativeButton(cancelText,
                    new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        activity.view.queueEvent(new Runnable(){@Override public void run(){
                            systemTextPopupCancelled();
                        }});
                    }
                });

            bldr.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    Logger.log("ZActivities", "OnCancel");
                    activity.view.queueEvent(new Runnable(){@Override public void run(){
                        systemPopupCanceled();
                    }});
                }
            });
            AlertDialog dialog = bldr.create();
            dialog.setOnShowListener(showListener);
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }};

        activity.runOnUiThread(showDialog);
    }

    native void systemTextPopupFinished(String text);
    native void systemTextPopupCancelled();
    native void systemPopupCanceled();

    //-------------------------------------------------------

    public void start(final Class<?> activityClass){

        // The activity is started on the UI thread. A failure, such as a class not declared as an
        // activity, is only printed.
        activity.runOnUiThread(new Runnable(){@Override public void run()
        {
            try{
                Intent activityIntent = new Intent(activity, activityClass);
                activity.startActivity(activityIntent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }});
    }


    
    //-------------------------------------------------------

    public void startBrightcove()
    {
    }

}
// ----------------------------------------------------------------------------
