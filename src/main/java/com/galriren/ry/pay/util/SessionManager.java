/*
 * Keeps open screens in one shared, synchronized list in the order they opened, so they can be
 * finished together.
 */
package com.galriren.ry.pay.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open screens. BaseActivity and BaseFragmentActivity add themselves on create and
 * leave on destroy, so the screens can be closed together: finishAllActivities and exitApp close
 * every one, clear() closes all but the newest (the screen that is showing, which then swaps in
 * the login page).
 */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        // Removing first keeps each screen in the list once and moves a screen that is added again
        // to the newest place.
        activities.remove(activity);
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void finishAllActivities() {
        // The loop runs on a copy and the list is emptied first, so removeActivity calls from the
        // closing screens find nothing and cannot disturb the loop.
        List<Activity> open = new ArrayList<Activity>(activities);
        activities.clear();
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every screen but the newest one, which stays on the stack.
     */
    public synchronized void clear() {
        if (activities.isEmpty()) {
            return;
        }
        // The newest screen comes off the list before finishAllActivities so it is not finished,
        // then goes back as the only entry; Java's reentrant locks allow the nested synchronized
        // call.
        Activity current = activities.remove(activities.size() - 1);
        finishAllActivities();
        activities.add(current);
    }

    /**
     * Closes every screen on the way out of the app.
     */
    public void clear(Context context) {
        exitApp(context);
    }

    /**
     * Closes every screen; the caller ends the process itself where it means to.
     */
    public void exitApp(Context context) {
        finishAllActivities();
    }
}
