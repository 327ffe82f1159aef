// The host's part of a run under Robolectric, as a phone does it: the server stand-in on loopback,
// the package's signing certificate, the launcher Intent, the account picked in the sign-in
// chooser, taps on the screen and the main looper. It reads back what the screen shows.
package com.zendeto.landadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zendeto.landadex.server.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.text.Text;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class Host {

    /** What reached the platform's crash handler (the one the app's handler hands on to). */
    public static final List<Throwable> crashes = new ArrayList<>();

    public final GameServer server;
    public ActivityController<LandadexScreen> controller;
    public LandadexScreen activity;

    public Host() throws Exception {
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler) {
            ((GlobalExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).previousHandler = (thread, e) -> {
                e.printStackTrace();
                crashes.add(e);
            };
        }
        HostDownloadManager.clear();
        File cert = new File(System.getProperty("landadex.cert", "target/debug.cer"));
        server = new GameServer(cert);
        server.start();
        System.setProperty("landadex.server.url", server.getHttpUrl());
        System.setProperty("landadex.websocket.url", server.getWebsocketUrl());
        com.zendeto.landadex.testing.Constants.SERVER_URL = server.getHttpUrl();
        com.zendeto.landadex.testing.Constants.WEBSOCKET_URL = server.getWebsocketUrl();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.signatures = new Signature[]{new Signature(Files.readAllBytes(cert.toPath()))};
        // The phone installs the manifest's content providers (Picasso's among them) as the process starts.
        for (ProviderInfo p : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /** Launches the program as the launcher does, with extras from a notification if given. */
    public LandadexScreen launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LandadexScreen.class.getName());
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(LandadexScreen.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Answers the sign-in chooser with the given account, or cancels it when email is null. */
    public void pickAccount(String email, String name) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = null;
        for (long end = System.currentTimeMillis() + 60000; request == null && System.currentTimeMillis() < end; ) {
            run(50);
            request = shadow.getNextStartedActivityForResult();
        }
        if (request == null || !GoogleSignIn.ACTION_SIGN_IN.equals(request.intent.getAction())) {
            throw new IllegalStateException("The sign-in chooser did not open");
        }
        Intent data = new Intent();
        if (email != null) {
            // The auth code comes from the email's hashCode, not from Google, so one email always
            // gets the same code.
            data.putExtra("authAccount", email).putExtra("displayName", name)
                    .putExtra("serverAuthCode", "auth-" + email.hashCode());
        }
        shadow.receiveResult(request.intent, email != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Runs the main looper in step with real time for the given milliseconds. */
    public void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            long left = end - System.currentTimeMillis();
            if (left <= 0) return;
            try {
                Thread.sleep(Math.min(20, left));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            run(50);
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    public boolean waitForText(String text, long millis) {
        return waitFor(() -> texts().stream().anyMatch(t -> t.contains(text)), millis);
    }

    /** Taps the screen at a point of the 800x480 camera (y up), through the render view. */
    public void tap(float x, float y) {
        View view = LandadexScreen.frameContainer.getChildAt(0);
        float px = view.getWidth() > 0 ? x * view.getWidth() / 800f : x;
        float py = view.getHeight() > 0 ? (480 - y) * view.getHeight() / 480f : 480 - y;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        run(100);
    }

    /** Taps the centre of the first visible entity on screen whose text contains the given one. */
    public void tapText(String text) {
        IEntity found = find(LandadexScreen.getInstance().getEngine().getScene(), text);
        if (found == null) throw new IllegalStateException("No text '" + text + "' on screen: " + texts());
        tap(found);
    }

    public void tap(IEntity entity) {
        float[] centre = entity.convertLocalCoordinatesToSceneCoordinates(entity.getWidth() / 2, entity.getHeight() / 2);
        tap(centre[0], centre[1]);
    }

    private static IEntity find(IEntity entity, String text) {
        if (entity == null || !entity.isVisible()) return null;
        if (entity instanceof Scene && ((Scene) entity).getChildScene() != null) {
            IEntity inChild = find(((Scene) entity).getChildScene(), text);
            if (inChild != null) return inChild;
        }
        for (int i = entity.getChildCount() - 1; i >= 0; i--) {
            IEntity inChild = find(entity.getChildByIndex(i), text);
            if (inChild != null) return inChild;
        }
        return entity instanceof Text && ((Text) entity).getText().toString().contains(text) ? entity : null;
    }

    /** The visible texts of the current scene, its child scenes and the open dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (LandadexScreen.getInstance() != null) {
            synchronized (LandadexScreen.getInstance().getEngine()) {
                collect(LandadexScreen.getInstance().getEngine().getScene(), texts);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(IEntity entity, List<String> texts) {
        if (entity == null || !entity.isVisible()) return;
        if (entity instanceof Text && entity.getAlpha() > 0 && ((Text) entity).getText().length() > 0) {
            texts.add(((Text) entity).getText().toString());
        }
        for (int i = 0; i < entity.getChildCount(); i++) collect(entity.getChildByIndex(i), texts);
        if (entity instanceof Scene) collect(((Scene) entity).getChildScene(), texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Closes the activity as the system does and stops the server. */
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }
}
