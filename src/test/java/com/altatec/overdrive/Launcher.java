package com.altatec.overdrive;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as its host would: delivers the expansion files, launches OverDriveActivity
 * and runs the main thread until the game's layout is up, printing each screen and the log.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.deliverExpansionFiles(RuntimeEnvironment.getApplication());
        ActivityController<OverDriveActivity> controller = Robolectric.buildActivity(OverDriveActivity.class);
        // Each layout the activity puts on the screen is printed as it arrives.
        ViewGroup content = controller.get().getWindow().getDecorView().findViewById(android.R.id.content);
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                print(child, "");
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        Host.runUntilShown(controller.setup().get(), R.id.root);
        print(content.getChildAt(0), "");
    }

    private static void print(View view, String indent) {
        if (view == null) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String state = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\""
                : view instanceof ProgressBar ? " progress=" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() : "";
        System.out.println("SCREEN " + indent + view.getClass().getName() + id + state);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
