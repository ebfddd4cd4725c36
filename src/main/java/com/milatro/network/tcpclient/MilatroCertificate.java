/*
 * Opens an Android raw resource as a stream for later reading; if opening throws a runtime
 * exception, the error is logged and the stream is left null.
 */
package com.milatro.network.tcpclient;

import android.content.Context;

import androidx.annotation.RawRes;

import java.io.InputStream;

import unnamed.JsonUtils;

public class MilatroCertificate {

    public final InputStream inputStream;


    public MilatroCertificate(Context context, @RawRes int rawResource) {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(rawResource);
        } catch (RuntimeException e) {
            JsonUtils.logError(e);
        }

        this.inputStream = inputStream;
    }

}
