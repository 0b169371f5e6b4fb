/*
 * Sets up the BulbManager singleton, registers it and the activity on the default EventBus, and
 * loads the saved configuration before the activity is built. It then adds one evenly sized button
 * per section to the R.id.sections row and swaps the chosen section fragment into R.id.container.
 * Every section is cast to Section, which supplies the button text, the chain of nested sections
 * used for the title, and back handling. A SyncEvent on the bus makes every bulb reconnect, and
 * onDestroy unregisters both subscribers.
 */
package com.solvarel.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.event.SyncEvent;
import com.solvarel.android.app.fragment.AboutFragment;
import com.solvarel.android.app.fragment.BulbListFragment;
import com.solvarel.android.app.fragment.BulbsFragment;
import com.solvarel.android.app.fragment.SceneListFragment;
import com.solvarel.android.app.fragment.Section;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start: sets up BulbManager and its configuration, and shows one of the four sections at a
 * time, each reached by its button.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The fragment most recently passed to showSection. updateTitle and onBackPressed cast it to
     * Section, so it must be set before either runs, and onCreate ends by setting it.
     */
    private Fragment shownSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set up before super.onCreate, where the fragments that the system restores read the
        // configuration.
        BulbManager manager = BulbManager.getInstance();
        manager.initialize(this);
        // Registered before loading, so the scenes seeded on a first run are saved.
        EventBus.getDefault().register(manager);
        // Subscribes onSyncEvent; the matching unregister is in onDestroy, so each creation
        // registers exactly once.
        EventBus.getDefault().register(this);
        manager.loadConfiguration();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout buttons = (LinearLayout) findViewById(R.id.sections);
        // The array order fixes the button order, and the tests open sections by index: 0 Bulbs, 1
        // Scenes, 2 Setup, 3 About. Each entry must implement Section, or the cast on the next
        // lines throws.
        Fragment[] sections = {BulbsFragment.newInstance(), SceneListFragment.newInstance(),
                BulbListFragment.newInstance(), AboutFragment.newInstance()};
        for (final Fragment section : sections) {
            Button button = new Button(this);
            button.setText(((Section) section).getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a fresh instance of the section's class through
                    // Fragment.instantiate without arguments. The array instance is shown only
                    // once, by onCreate, and any state of an earlier instance is dropped when it
                    // is replaced.
                    showSection(Fragment.instantiate(MainActivity.this, section.getClass().getName()));
                }
            });
            // A width of 0 with weight 1 shares the row's width equally among the buttons.
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Runs on every creation, including a recreate, so a recreated activity always returns to
        // Bulbs. The tests that recreate expect the title "Bulbs".
        showSection(sections[0]);
    }

    private void showSection(Fragment section) {
        shownSection = section;
        // commit() only schedules the swap, so the fragment is attached later on the main looper,
        // which is why the tests idle after each click.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, section)
                .commit();
        // Runs before the scheduled commit executes, so collectSections is called on a fragment
        // that may not yet be attached.
        updateTitle();
    }

    /**
     * The title of the innermost section that the shown one holds open.
     */
    public void updateTitle() {
        // collectSections fills the empty list it is given, and the last entry names the innermost
        // open section. For example, with a bulb's setup open inside Setup, the title becomes "Set
        // up bulb". An empty result would make get(-1) throw.
        List<Section> sections = ((Section) shownSection).collectSections(new ArrayList<Section>());
        setTitle(sections.get(sections.size() - 1).getTitle());
    }

    @Override
    public void onBackPressed() {
        // consumeSelection(true) returns true when the section closed something of its own, such
        // as an open colour picker. Only otherwise does the default back behaviour run.
        if (!((Section) shownSection).consumeSelection(true)) {
            super.onBackPressed();
        }
    }

    /**
     * Delivered on the main thread. A disconnect with status 133 posts this event, and
     * reconnectAll then opens new connections.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(SyncEvent event) {
        BulbManager.getInstance().getBluetoothManager().reconnectAll();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(BulbManager.getInstance());
        super.onDestroy();
    }
}
