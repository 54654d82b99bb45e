// Stand-in for the video player SDK's FixedToastUtils: shows the text as a short Toast.
package com.aliyun.vodplayerview.utils;

import android.content.Context;
import android.widget.Toast;

public class FixedToastUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
