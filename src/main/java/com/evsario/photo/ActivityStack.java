/*
 * Keeps a list of live activities, guarded by the list's own monitor. push always appends,
 * register appends only if the activity is absent, remove drops one entry, and finishOthers
 * empties the list of all but one activity and finishes each one it removed.
 */
package com.evsario.photo;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ActivityStack {
    public ArrayList activities;

    public ActivityStack() {
        activities = new ArrayList();
    }

    public void push(AppCompatActivity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    /** Tracks the activity unless it is tracked already (NavigationDrawerBaseActivity pushes its own). */
    public void register(AppCompatActivity activity) {
        synchronized (activities) {
            if (!activities.contains(activity))
                activities.add(activity);
        }
    }

    /**
     * Entries are compared by reference, so a null exception finishes every tracked activity.
     * Candidates are gathered and removed before any finish() call, so the index loop never sees
     * the list shrink.
     */
    public void finishOthers(Activity exception) {
        ArrayList activitiesToRemove = new ArrayList();
        synchronized (activities) {
            int count = activities.size();

            for (int i = 0; i < count; i++) {
                Activity a = (Activity) activities.get(i);
                if (a != exception) {
                    activitiesToRemove.add(a);
                }
            }
            activities.removeAll(activitiesToRemove);

            count = activitiesToRemove.size();
            for (int i = 0; i < count; i++) {
                ((Activity) activitiesToRemove.get(i)).finish();
            }
        }
    }

    public void remove(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

}
