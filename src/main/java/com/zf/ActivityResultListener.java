/*
 * Callback taking an activity's request code, result code and intent, returning a boolean.
 */
package com.zf;

import android.content.Intent;

public interface ActivityResultListener
{
    public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
