/*
 * Checks under Robolectric that a CustomAsyncTask can be found by its fragment and tag once it is
 * built, that the application's detach and attach pass it from one fragment to a new fragment of
 * the same class, and that removing it through the new fragment also clears the lookup through the
 * old one.
 */
package ru.quatanex.commonlib.system;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    public static class PageFragment extends Fragment {
    }

    /**
     * Records what the detach and attach hooks see so the test can assert on them; doInBackground
     * does nothing because the task is never executed.
     */
    static class Task extends CustomAsyncTask<Void, Void, Void> {
        Fragment attached;
        boolean detached;

        Task(Fragment fragment, String tag) {
            super(fragment, tag);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onFragmentAttached() {
            // Reads getFragment() inside the hook, so the assertion below also proves the new
            // fragment is already set when onFragmentAttached runs.
            attached = getFragment();
        }

        @Override
        protected void onFragmentDetached() {
            detached = true;
        }
    }

    @Test
    public void tasksAreKeptPerFragmentClassAndTag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test later casts the application to CustomApplication, so the manifest must name
        // that class.
        assertTrue(activity.getApplication() instanceof CustomApplication);
        PageFragment fragment = new PageFragment();
        // commitNow adds the fragment at once, so it is attached to the activity before the task
        // registers with it.
        activity.getFragmentManager().beginTransaction().add(fragment, "page").commitNow();

        Task task = new Task(fragment, "read");
        assertSame(task, CustomAsyncTask.getSavedTask(fragment, "read"));
        // Nothing is found under a different tag, so the lookup key includes the tag as well as
        // the fragment.
        assertNull(CustomAsyncTask.getSavedTask(fragment, "write"));

        // A recreated fragment of the same class finds the task and is handed to it.
        CustomApplication application = (CustomApplication) activity.getApplication();
        application.detach(fragment);
        assertTrue(task.detached);
        assertNull(task.getFragment());
        PageFragment recreated = new PageFragment();
        activity.getFragmentManager().beginTransaction().add(recreated, "page2").commitNow();
        application.attach(recreated);
        assertSame(recreated, task.attached);
        assertSame(recreated, task.getFragmentOrWait());

        CustomAsyncTask.removeTask(recreated, "read");
        // The lookup through the original fragment now finds nothing, although the task was
        // removed through the recreated one.
        assertNull(CustomAsyncTask.getSavedTask(fragment, "read"));
    }
}
