/*
 * Central singleton that holds the app Context, the Bluetooth controller and the MIMConfig of
 * bulbs and scenes. It routes each bulb change into that config and, for connected bulbs, out over
 * Bluetooth. initialize must be called first and loadConfiguration next, because most methods read
 * config or the controller without null checks. The config is stored as Gson JSON in the private
 * file appconfig.prefs, and scene pictures as JPEGs in a scenes folder under the app files
 * directory. Its four EventBus handlers save the config on the main thread whenever a bulb or
 * scene is configured or discarded.
 */
package com.solvarel.android.app.core;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvarel.android.app.AppConstants;
import com.solvarel.android.app.R;
import com.solvarel.android.app.bluetooth.BulbBluetoothController;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMConfig;
import com.solvarel.android.app.data.MIMEffect;
import com.solvarel.android.app.data.MIMScene;
import com.solvarel.android.app.event.BulbConfiguredEvent;
import com.solvarel.android.app.event.BulbDiscardedEvent;
import com.solvarel.android.app.event.SceneConfiguredEvent;
import com.solvarel.android.app.event.SceneDiscardedEvent;
import com.solvarel.android.app.util.BitmapUtils;
import com.solvarel.android.app.util.IconHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BulbManager {
    /**
     * Created lazily by the first getInstance call; nothing else assigns it.
     */
    private static BulbManager instance = null;
    private final String tag = BitmapUtils.describe(this);
    /**
     * Built in initialize from the given Context; null until then.
     */
    private BulbBluetoothController bluetoothManager;
    private Context context;
    /**
     * Null until loadConfiguration reads it or builds the defaults; this object is what
     * saveConfiguration serializes.
     */
    private MIMConfig config;
    /**
     * Last scene passed to applySceneWithAlpha.
     */
    private MIMScene currentScene;
    /**
     * In-memory lookup by bulb ident, filled only through cacheBulbConfig; it is separate from the
     * bulbs in config and is not written by saveConfiguration.
     */
    private HashMap<String, MIMBulbConfig> bulbConfigs = new HashMap<>();

    private BulbManager() {
    }

    public static BulbManager getInstance() {
        if (instance == null) {
            instance = new BulbManager();
        }
        return instance;
    }

    /**
     * Decodes the scene's saved picture at full ARGB_8888 quality. Returns null when the file does
     * not exist or cannot be decoded, which getSceneDrawable treats as the cue to fall back to the
     * default icon.
     */
    private Drawable loadSceneDrawable(MIMScene scene) {
        File imageFile = new File(getScenesDirectory() + File.separator + sceneFileName(scene));
        if (imageFile.exists()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bm = BitmapFactory.decodeFile(imageFile.toString(), opts);
            if (bm != null) {
                return new BitmapDrawable(context.getResources(), bm);
            }
        }
        return null;
    }

    /**
     * Decodes an image from raw resources, closing the stream it reads.
     */
    private Bitmap loadRawBitmap(int resourceId) throws IOException {
        InputStream stream = context.getResources().openRawResource(resourceId);
        Bitmap bitmap = ((BitmapDrawable) BitmapDrawable.createFromStream(stream, null)).getBitmap();
        stream.close();
        return bitmap;
    }

    /**
     * A scene whose ident prints as 7 maps to MIM_7.jpg; saving, loading and deleting all build
     * the name here, so they reach the same file.
     */
    private String sceneFileName(MIMScene scene) {
        return "MIM_" + scene.getIdent() + ".jpg";
    }

    private File getScenesDirectory() {
        File directory = new File(context.getFilesDir() + File.separator + "scenes");
        // Creates the folder on first use; if creation fails, the method logs the failure and
        // returns null.
        if (!directory.exists() && !(directory.mkdirs())) {
            directory = null;
            Log.e(tag, "Couldn't create target directory.");
        }
        return directory;
    }

    /**
     * Crosses two facts: whether config has an entry for the address, and whether the controller
     * holds a connected GATT for it. A connected but unconfigured bulb is UnconfiguredConnected.
     * No entry and no connection gives Unknown, and so does a null address. Requires config to be
     * loaded.
     */
    public BulbState getBulbState(String address) {
        BulbState state;

        if (address == null) {
            state = BulbState.Unknown;
        } else {
            MIMBulbConfig conf = config.getBulbConfig(address);
            BluetoothGatt gatt = getBluetoothManager().getConnectedGatt(address);

            if (conf != null) {
                if (gatt != null) {
                    state = BulbState.ConfiguredConnected;
                } else {
                    state = BulbState.ConfiguredDisconnected;
                }
            } else {
                if (gatt != null) {
                    state = BulbState.UnconfiguredConnected;
                } else {
                    state = BulbState.Unknown;
                }
            }
        }

        return state;
    }

    /**
     * Must run before any other method. It also stores the default bulb name from resources in
     * AppConstants.defaultBulbName.
     */
    public void initialize(Context context) {
        this.context = context;
        this.bluetoothManager = new BulbBluetoothController(context);
        AppConstants.defaultBulbName = context.getString(R.string.bulb_name_default);
    }

    public void saveSceneImage(Bitmap bitmap, MIMScene scene) {
        // JPEG at quality 50 keeps the files small; a failed write only shows a long toast and is
        // not reported to the caller.
        if (!BitmapUtils.saveBitmap(getScenesDirectory(), sceneFileName(scene), bitmap, Bitmap.CompressFormat.JPEG, 50)) {
            Toast.makeText(context, R.string.error_saving_scene_image_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the bulb in config first, so an offline bulb still keeps its new color and on state;
     * the color write is queued only when a GATT connection exists.
     */
    public void updateBulb(MIMBulbConfig bulbConfig) {
        getConfig().updateBulbId(bulbConfig);
        BluetoothGatt gatt = getBluetoothManager().getConnectedGatt(bulbConfig.getIdent());
        Log.d(tag, "Updating color of bulb " + bulbConfig.getIdent() + " to " + bulbConfig.getColor() + "; bulb online: " + (gatt != null ? "true" : "false"));
        // Stores clone() of the argument rather than the argument itself.
        getConfig().addOrUpdate(bulbConfig.clone());
        if (gatt != null) {
            getBluetoothManager().queueColorWrite(gatt, bulbConfig);
        }
    }

    /**
     * Sends the effect only to a connected bulb and does nothing otherwise; unlike updateBulb, it
     * writes nothing to config.
     */
    public void applyEffect(MIMBulbConfig bulbConfig, MIMEffect effect, int speed) {
        BluetoothGatt gatt = getBluetoothManager().getConnectedGatt(bulbConfig.getIdent());
        if (gatt != null) {
            getBluetoothManager().writeEffect(gatt, effect, speed);
        }
    }

    /**
     * Same as applySceneWithAlpha with no brightness scaling.
     */
    public void applyScene(MIMScene scene) {
        applySceneWithAlpha(scene, null);
    }

    /**
     * An empty scene bulb list turns on every configured bulb. Otherwise each listed bulb is on
     * only if its isShowInScene flag is set, and every configured bulb missing from the list is
     * turned off. In sync mode, lit bulbs get a copy of the scene color. A non-null alpha
     * multiplies each lit bulb's alpha; for example, 0.8 with alpha 0.5 gives 0.4.
     */
    public void applySceneWithAlpha(MIMScene scene, Float alpha) {
        Log.d(tag, "Applying scene " + scene.getName());
        this.currentScene = scene;

        // set bulbs in scene to active
        Collection<MIMBulbConfig> bulbs = scene.getBulbs();
        // - if no bulbs defined in scene, set all bulbs to active
        if (bulbs.size() == 0) {
            for (MIMBulbConfig bulbConfig : config.getBulbs()) {
                // Sets on directly on config's own entry, then clones it for the update.
                bulbConfig.setOn(true);
                MIMBulbConfig newConfig = bulbConfig.clone();
                if (scene.isSyncMode()) {
                    newConfig.setColor(scene.getSceneColor().clone());
                }
                if (alpha != null) {
                    newConfig.getColor().setAlpha(newConfig.getColor().getAlpha() * alpha);
                }
                updateBulb(newConfig);
            }
        } else {
            for (MIMBulbConfig sceneBulb : bulbs) {
                final boolean isShowInScene = sceneBulb.isShowInScene();
                // The on flag is written into the scene's own bulb record as well as into the copy
                // sent to updateBulb.
                sceneBulb.setOn(isShowInScene);
                MIMBulbConfig newConfig = sceneBulb.clone();
                // Hidden bulbs keep their own color and alpha; only their off state is pushed.
                if (isShowInScene) {
                    if (scene.isSyncMode()) {
                        newConfig.setColor(scene.getSceneColor().clone());
                    }
                    if (alpha != null) {
                        newConfig.getColor().setAlpha(newConfig.getColor().getAlpha() * alpha);
                    }
                }
                updateBulb(newConfig);
            }
        }

        // set bulbs not in scene to inactive
        for (MIMBulbConfig bulbConfig : getConfig().getBulbs()) {
            // The size check skips this pass for an empty scene, which already switched every bulb
            // on above.
            if (bulbs.size() > 0 && scene.getBulb(bulbConfig.getIdent()) == null) {
                bulbConfig.setOn(false);
                // Passes config's own entry to updateBulb, not a clone.
                updateBulb(bulbConfig);
            }
        }
    }

    /**
     * Affects only the bulbs config reports as in range, and switches them by brightness: on sets
     * alpha to 1 and off sets it to 0. A bulb previously at alpha 0.4 therefore comes back at 1,
     * not 0.4.
     */
    public void setAllBulbsPower(boolean on) {
        Log.d(tag, "Turning " + (on ? "on" : "off") + " all bulbs");

        Collection<MIMBulbConfig> bulbs = getConfig().getInRangeBulbs();

        // switch every bulb in range by its brightness
        for (MIMBulbConfig bulbConfig : bulbs) {
            bulbConfig.getColor().setAlpha(on ? 1f : 0f);
            getInstance().updateBulb(bulbConfig);
        }
    }

    public BulbBluetoothController getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Reads only the cache filled by cacheBulbConfig; returns null for an address never cached,
     * even if config has it.
     */
    public MIMBulbConfig getBulbConfig(String address) {
        return bulbConfigs.get(address);
    }

    /**
     * Stores the bulb in config the same way updateBulb does, but sends nothing over Bluetooth.
     */
    public void saveBulbConfig(MIMBulbConfig newConfig) {
        getConfig().updateBulbId(newConfig);
        getConfig().addOrUpdate(newConfig.clone());
    }

    public void deleteSceneImage(MIMScene scene) {
        File imageFile = new File(getScenesDirectory() + File.separator + sceneFileName(scene));
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }

    /**
     * Chooses in this order: null for a null scene; the built-in icon for its scene number when
     * IconHelper returns a non-zero id; the saved custom picture; and finally the icon IconHelper
     * gives for number 0.
     */
    public Drawable getSceneDrawable(MIMScene scene) {
        Drawable drawable = null;
        if (scene == null) return drawable;

        // Check if this is one of the basic scenes by scene number
        if (scene.getSceneNumber() != null) {
            int iconId = IconHelper.getSceneIcon(scene.getSceneNumber());
            // Zero is never a valid Android resource id, so it marks a scene number with no
            // built-in icon.
            if (iconId != 0) {
                return getContext().getResources().getDrawable(iconId);
            }
        }

        // Load scene's custom icon
        drawable = BulbManager.getInstance().loadSceneDrawable(scene);
        if (drawable == null) {
            // Fall back to default scene icon
            int iconId = IconHelper.getSceneIcon(0);
            drawable = getContext().getResources().getDrawable(iconId);
        }
        return drawable;
    }

    public MIMConfig getConfig() {
        return config;
    }

    /**
     * Keys the entry by getIdent and replaces any earlier entry with the same ident.
     */
    public void cacheBulbConfig(MIMBulbConfig bulbConfig) {
        bulbConfigs.put(bulbConfig.getIdent(), bulbConfig);
    }

    /**
     * A connected GATT counts as unconfigured when config has no entry for its device address, the
     * same test getBulbState uses for UnconfiguredConnected.
     */
    public List<BluetoothGatt> getUnconfiguredGatts() {
        Collection<BluetoothGatt> connected = getBluetoothManager().getConnectedGatts();
        List<BluetoothGatt> unconfigured = new ArrayList<>(connected.size());
        for (BluetoothGatt gatt : connected) {
            MIMBulbConfig conf = config.getBulbConfig(gatt.getDevice().getAddress());
            if (conf == null) {
                unconfigured.add(gatt);
            }
        }
        return unconfigured;
    }

    /**
     * Writes the whole config as JSON, replacing any previous file content because MODE_PRIVATE
     * does not append. Errors are only printed, so callers cannot tell whether the save worked.
     */
    public void saveConfiguration() {
        Log.i(tag, "Saving configuration");

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput("appconfig.prefs", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String configJson = gson.toJson(config);
            fos.write(configJson.getBytes());
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the current config when the file is missing or unreadable, or when it parses to null,
     * as Gson does for an empty file; every exception from the read is caught. Only if config is
     * still null afterwards are three default scenes built, each with a picture copied from raw
     * resources into the scenes folder. The defaults are not written to appconfig.prefs here.
     */
    public void loadConfiguration() {
        Log.i(tag, "Loading configuration");

        FileInputStream fis = null;
        try {
            fis = context.openFileInput("appconfig.prefs");
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            Gson gson = new Gson();
            MIMConfig conf = gson.fromJson(in, MIMConfig.class);
            if (conf != null) {
                config = conf;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            if (config == null) {
                // config is assigned before the scenes are added. A failure partway leaves it
                // holding only the scenes added so far, and a toast is the only signal.
                config = new MIMConfig();
                MIMScene romantic = new MIMScene();
                romantic.setName("ROMANTIC MOODZ");
                romantic.setSceneColor(MIMColor.RED);
                config.addOrUpdate(romantic);

                Bitmap icon = loadRawBitmap(R.raw.romantic);
                saveSceneImage(icon, romantic);

                MIMScene cool = new MIMScene();
                cool.setName("COOL MOODZ");
                cool.setSceneColor(MIMColor.GREEN);
                config.addOrUpdate(cool);

                icon = loadRawBitmap(R.raw.cool);
                saveSceneImage(icon, cool);

                MIMScene warmwhite = new MIMScene();
                warmwhite.setName("WARMWHITE MOOD");
                warmwhite.setSceneColor(MIMColor.WARM_WHITE);
                config.addOrUpdate(warmwhite);

                Bitmap warmwhiteicon = loadRawBitmap(R.raw.warmwhite);
                saveSceneImage(warmwhiteicon, warmwhite);
            }
        } catch (Exception e) {
            Toast.makeText(context, "failed to initialize default scenes", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats the result as versionName(versionCode), for example 2.1(21); returns null if the
     * package lookup fails.
     */
    public String getAppVersion() {
        String result = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            result = String.format("%s(%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Each of the four handlers ignores the event's payload and saves the whole config; MAIN makes
     * the file write run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConfiguredEvent(BulbConfiguredEvent bulbConfiguredEvent) {
        saveConfiguration();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDiscardedEvent(BulbDiscardedEvent bulbDiscardedEvent) {
        saveConfiguration();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSceneConfiguredEvent(SceneConfiguredEvent sceneConfiguredEvent) {
        saveConfiguration();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSceneDiscardedEvent(SceneDiscardedEvent sceneDiscardedEvent) {
        saveConfiguration();
    }
}
