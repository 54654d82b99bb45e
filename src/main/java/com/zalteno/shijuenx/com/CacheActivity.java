/*
 * A static list of activities that finishActivity finishes one by one and then empties, so later
 * calls start from an empty list.
 */
package com.zalteno.shijuenx.com;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class CacheActivity {
    public static List<Activity> activityList = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    //关闭列表中的每个Activity
    public static void finishActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
