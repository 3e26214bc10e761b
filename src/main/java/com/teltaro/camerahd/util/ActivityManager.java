package com.teltaro.camerahd.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that are currently created, in creation order.
 */
public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Recreates every registered screen except the given one, so they reload their resources.
     */
    public void recreateAllOtherActivities(Activity current) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity != current && !activity.isFinishing()) {
                LogUtil.d("recreate " + activity);
                activity.recreate();
            }
        }
    }
}
