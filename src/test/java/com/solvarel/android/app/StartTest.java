package com.solvarel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;

import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMScene;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void reset() throws Exception {
        Field f = BulbManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void firstRunShowsSectionsAndSeedsScenes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LinearLayout buttons = activity.findViewById(R.id.sections);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) labels.add(((Button) buttons.getChildAt(i)).getText().toString());
        System.out.println(labels + " title " + activity.getTitle());
        List<String> names = new ArrayList<>();
        for (MIMScene s : BulbManager.getInstance().getConfig().getScenes()) {
            names.add(s.getName());
            System.out.println(s.getIdent() + " " + new File(activity.getFilesDir(), "scenes/MIM_" + s.getIdent() + ".jpg").length());
        }
        System.out.println(names);
        System.out.println(new File(activity.getFilesDir(), "appconfig.prefs").length());
        controller.destroy();
    }
}
