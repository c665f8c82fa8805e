package com.selrelio.estate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.selrelio.estate.module.enter.LoginActivity;
import com.selrelio.estate.module.home.HomeActivity;
import com.selrelio.estate.module.home.MineFragment;

import java.util.concurrent.TimeUnit;

import java.util.function.BooleanSupplier;

import estate.server.EstateServer;

/**
 * The base of the app's tests: the stand-in server on the api_host port, started once and reset
 * to its seed before each test, and helpers that drive the app as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static EstateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new EstateServer(18080).start();
        }
    }

    @Before
    public void resetServer() throws Exception {
        server.reset();
    }

    /** Runs the main looper until the condition holds, while the requests run on their threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the given one has started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        Intent intent = started(from);
        assertTrue("no activity started", intent != null);
        return follow(intent);
    }

    /** The next screen that the activity has started (the permission dialog's intent is passed over). */
    protected static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    protected static String startedName(Activity from) {
        Intent intent = started(from);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Waits for the activity to start another one, then starts it. */
    protected static <T extends Activity> T waitFollow(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = started(from)) != null);
        return follow(next[0]);
    }

    protected static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return follow(intent);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A code that is not the given one, as a mistyping owner would send. */
    protected static String wrongCode(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a new dialog (MaterialDialog is an AlertDialog) and returns it. */
    protected static AlertDialog waitDialog(AlertDialog previous) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a list dialog after the given one, checks its item and picks it. */
    protected static AlertDialog choose(AlertDialog previous, int index, String item) {
        AlertDialog dialog = waitDialog(previous);
        assertEquals(item, shadowOf(dialog).getItems()[index].toString());
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    protected static void confirm(AlertDialog dialog) {
        // The button's click reaches the listener through the dialog's handler.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and logs in with the password, as a person would; returns home. */
    protected static HomeActivity login(String phone, String password) {
        Activity launch = launch();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        LoginActivity login = follow(launch);
        type(login, R.id.accounts, phone);
        type(login, R.id.password, password);
        click(login, R.id.sign_in_button);
        return waitFollow(login);
    }

    /** Starts the app again with the cached user: after the splash, login goes on to home. */
    protected static HomeActivity restart() {
        Activity launch = launch();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return follow(follow(launch));
    }

    /** Logs in and waits until home shows the selected house. */
    protected static HomeActivity loginAs(String phone, String password) {
        HomeActivity home = login(phone, password);
        waitUntil(() -> text(fragment(home, MineFragment.class), R.id.mine_txt_house_selected).length() > 0);
        return home;
    }

    /** The shown fragment of the given class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (T) fragment;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
