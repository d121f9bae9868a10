/*
 * Background task that registers itself with CustomApplication under a tag and lets its background
 * work wait for a fragment. Whenever setFragment binds a non-null fragment, threads blocked in
 * getFragmentOrWait wake and receive it; binding null makes later callers block until a fragment
 * is attached again.
 */
package ru.quatanex.commonlib.system;

import android.app.Fragment;
import android.os.AsyncTask;

public abstract class CustomAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult>
{
    private Fragment _fragment;
    private Object monitorObject = new Object();
    private boolean isFragmentEnabled = false;
    protected CustomApplication _application;

    public CustomAsyncTask(Fragment fragment, String taskTag)
    {
        super();

        setFragment(fragment);
        // The fragment must be attached to an activity whose application is CustomApplication, or
        // this line throws.
        _application = (CustomApplication)fragment.getActivity().getApplication();
        _application.addTask(fragment, taskTag, this);
    }

    public Fragment getFragment()
    {
        return _fragment;
    }

    public Fragment getFragmentOrWait()
    {
        synchronized (monitorObject)
        {
            while (!isFragmentEnabled)
            {
                try
                {
                    monitorObject.wait();
                }
                catch (InterruptedException e)
                {
                    // An interrupt is ignored and the wait resumes, so this returns only once a
                    // fragment is bound.
                    continue;
                }
            }

            return getFragment();
        }
    }

    public void setFragment(Fragment fragment)
    {
        synchronized (monitorObject)
        {
            _fragment = fragment;
            isFragmentEnabled = _fragment != null;

            // The attach and detach hooks run while the monitor is held.
            if(isFragmentEnabled)
            {
                onFragmentAttached();
                monitorObject.notifyAll();
            }
            else
            {
                onFragmentDetached();
            }
        }
    }

    protected void onFragmentDetached()
    {

    }

    protected void onFragmentAttached()
    {

    }

    public static void removeTask(Fragment fragment, String taskTag)
    {
        // Any failure, such as a fragment no longer attached to an activity, is printed and
        // swallowed.
        try
        {
            CustomApplication application = (CustomApplication)fragment.getActivity().getApplication();
            application.removeTask(fragment, taskTag);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static CustomAsyncTask<?, ?, ?> getSavedTask(Fragment fragment, String taskTag)
    {
        if(fragment.getActivity() == null)
        {
            return null;
        }

        CustomApplication application = (CustomApplication)fragment.getActivity().getApplication();
        return application.getTask(fragment, taskTag);
    }
}
