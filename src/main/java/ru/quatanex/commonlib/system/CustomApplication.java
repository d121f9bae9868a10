/*
 * Holds a static application context, set in onCreate, and a registry of CustomAsyncTask objects
 * keyed first by the fragment's class name and then by a tag. Tasks register themselves when
 * constructed. Fragments call detach to unbind their tasks and attach to hand them a fresh
 * instance, so a task outlives a fragment being recreated. Entries are keyed by class, not
 * instance, so two fragments of one class share their tasks.
 */
package ru.quatanex.commonlib.system;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CustomApplication extends Application {

    private static Context context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return CustomApplication.context;
    }

    /**
     * Adding a task under a tag already used for that fragment class replaces the old entry.
     */
    private Map<String, Map<String, CustomAsyncTask<?, ?, ?>>> _tasksByFragment = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        CustomApplication.context = getApplicationContext();
    }

    public CustomAsyncTask<?, ?, ?> getTask(Fragment fragment, String tag) {
        String fragmentName = fragment.getClass().getCanonicalName();
        Map<String, CustomAsyncTask<?, ?, ?>> fragmentTasks = _tasksByFragment.get(fragmentName);
        if(fragmentTasks == null) return null;
        return fragmentTasks.get(tag);
    }

    public void addTask(Fragment fragment, String tag, CustomAsyncTask<?, ?, ?> task) {
        String fragmentName = fragment.getClass().getCanonicalName();
        Map<String, CustomAsyncTask<?, ?, ?>> fragmentTasks = _tasksByFragment.get(fragmentName);
        if(fragmentTasks == null) {
            fragmentTasks = new HashMap<>();
            _tasksByFragment.put(fragmentName, fragmentTasks);
        }
        fragmentTasks.put(tag, task);
    }

    public void removeTask(Fragment fragment, String tag) {
        String fragmentName = fragment.getClass().getCanonicalName();
        Map<String, CustomAsyncTask<?, ?, ?>> fragmentTasks = _tasksByFragment.get(fragmentName);
        if(fragmentTasks == null) return;

        fragmentTasks.remove(tag);
        // Drops the inner map once its last task is removed, so getTask and attach then find no
        // entry for that class.
        if(fragmentTasks.size() == 0) {
            _tasksByFragment.remove(fragmentName);
        }
    }

    public void detach(Fragment fragment) {
        String fragmentName = fragment.getClass().getCanonicalName();
        Map<String, CustomAsyncTask<?, ?, ?>> fragmentTasks = _tasksByFragment.get(fragmentName);
        if(fragmentTasks == null) return;

        for(CustomAsyncTask<?, ?, ?> task: fragmentTasks.values()) {
            task.setFragment(null);
        }
    }

    public void attach(Fragment fragment) {
        String fragmentName = fragment.getClass().getCanonicalName();
        Map<String, CustomAsyncTask<?, ?, ?>> fragmentTasks = _tasksByFragment.get(fragmentName);
        if(fragmentTasks == null) return;

        for(CustomAsyncTask<?, ?, ?> task: fragmentTasks.values()) {
            task.setFragment(fragment);
        }
    }
}
