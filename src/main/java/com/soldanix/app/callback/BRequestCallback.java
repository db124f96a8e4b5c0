/*
 * Callback contract that delivers a Bitmap result, a completion flag and a result code.
 */
package com.soldanix.app.callback;

import android.graphics.Bitmap;

public abstract class BRequestCallback {
    public abstract void complete(Bitmap result, Boolean done, Integer resultcode);
}
