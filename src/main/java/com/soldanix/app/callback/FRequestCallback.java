/*
 * Callback contract that delivers a String result together with a completion flag.
 */
package com.soldanix.app.callback;

public abstract class FRequestCallback {
    public abstract void complete(String result, Boolean done);
}
