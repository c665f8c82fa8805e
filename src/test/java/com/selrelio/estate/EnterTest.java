/*
 * Drives the entry screens end to end against the test server that the base class starts: launch
 * and splash, password and SMS login, and the two registration steps. It also checks ID-card
 * validation, request signing and the user cache directly. Most tests begin at loginScreen, which
 * launches the app, lets the splash time pass and follows into login. Later steps inspect what a
 * screen started through started or startedName rather than opening it, and follow only when the
 * next screen itself must be driven. SMS codes are read back from the server with lastSms, and the
 * registration result is checked through server.owner. Each test relies on the base class
 * resetting the server first, so accounts created here do not carry over.
 */
package com.selrelio.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.module.enter.LaunchActivity;
import com.selrelio.estate.module.enter.LoginActivity;
import com.selrelio.estate.module.home.HomeActivity;
import com.selrelio.estate.module.register.AgreeMentActivity;
import com.selrelio.estate.module.register.PrivacyActivity;
import com.selrelio.estate.module.register.RegisterActivity;
import com.selrelio.estate.module.register.RegisterSecondActivity;
import com.alibaba.fastjson.JSON;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.CountDownButton;
import com.selrelio.estate.utils.MD5Util;
import com.selrelio.estate.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 1 to 5: launch, the two logins, registration. */
public class EnterTest extends AppTest {

    /**
     * Launches the app and follows the splash to the login screen, asserting that the first screen
     * is the launch activity and that it finishes once it hands over.
     */
    private static LoginActivity loginScreen() {
        Activity launch = launch();
        assertTrue(launch instanceof LaunchActivity);
        // Advances the main looper by 2.5 seconds of clock so that the splash's delayed start of
        // login runs; follow then builds the activity from the intent that was recorded.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        LoginActivity login = follow(launch);
        assertTrue(launch.isFinishing());
        return login;
    }

    @Test
    public void splashOpensLoginAndACachedUserGoesStraightHome() {
        loginScreen();
        // The first pass runs with an empty cache. Only after a user with id 1 is cached does the
        // second launch's login screen start home on its own, with nothing typed.
        User user = new User();
        user.setId(1);
        new UserCache(RuntimeEnvironment.getApplication()).setUser(user);
        LoginActivity login = loginScreen();
        // startedName skips intents without a component, so the check ignores any permission
        // intent that login started.
        assertEquals(HomeActivity.class.getName(), startedName(login));
    }

    @Test
    public void passwordLogin() {
        LoginActivity login = loginScreen();
        // With both fields empty the click is refused locally with a toast, before any request, so
        // the toast can be checked without waiting.
        click(login, R.id.sign_in_button);
        assertEquals("请输入账户的手机号与密码", toast());

        type(login, R.id.accounts, "13800000001");
        type(login, R.id.password, "wrong");
        // A wrong password is checked by the server. waitUntil idles the main looper until the
        // error toast arrives, and started stays null because no screen opened.
        click(login, R.id.sign_in_button);
        waitUntil(() -> "手机号或密码错误".equals(toast()));
        assertNull(started(login));

        type(login, R.id.password, "123456");
        click(login, R.id.sign_in_button);
        // The right password opens home, and the cached user then carries the server's name, id 1
        // and a 32-character token.
        HomeActivity home = waitFollow(login);
        User user = new UserCache(home).getUser();
        assertEquals("张伟", user.getName());
        assertEquals(1, user.getId());
        assertEquals(32, user.getToken().length());
    }

    @Test
    public void smsLogin() {
        LoginActivity login = loginScreen();
        // A seven-digit number fails the phone check before any dialog appears, so its toast is
        // set synchronously.
        type(login, R.id.accounts, "1380000");
        click(login, R.id.login_right_text);
        assertEquals("请选输入正确的手机号码", toast());

        type(login, R.id.accounts, "13800000002");
        click(login, R.id.login_right_text);
        // A full number brings up a confirmation dialog. Confirming it sends the SMS, and lastSms
        // turns non-null once the server has made the code.
        confirm(waitDialog(null));
        waitUntil(() -> server.lastSms("13800000002") != null);
        // A mistyped code is refused; the code that arrived still logs in.
        type(login, R.id.password, wrongCode(server.lastSms("13800000002")));
        // wrongCode gives 000000, or 111111 when the real code is 000000, so it never matches the
        // sent code.
        click(login, R.id.sign_in_button);
        waitUntil(() -> "验证码错误".equals(toast()));
        type(login, R.id.password, server.lastSms("13800000002"));
        click(login, R.id.sign_in_button);
        // The real code then logs in as the second seeded owner, whose name the cache holds.
        HomeActivity home = waitFollow(login);
        assertEquals("李娜", new UserCache(home).getUser().getName());
    }

    @Test
    public void registerFirstStep() {
        RegisterActivity register = registerScreen();
        // The agreement and privacy links each start their own screen. startedName consumes each
        // intent as it reads it, so the second check sees only the privacy screen.
        click(register, R.id.yhxy);
        assertEquals(AgreeMentActivity.class.getName(), startedName(register));
        click(register, R.id.yszc);
        assertEquals(PrivacyActivity.class.getName(), startedName(register));

        // chooseRoom picks the community, the building unit and the room whose house id, 102, is
        // checked at the end.
        chooseRoom(register);
        type(register, R.id.registe_phone, "13900000009");
        // Asking for a code disables the count-down button, which starts at 60s. The code sent to
        // this phone is then read back from the server.
        click(register, R.id.count_down_button);
        CountDownButton countDown = register.findViewById(R.id.count_down_button);
        waitUntil(() -> !countDown.isEnabled());
        assertEquals("60s", countDown.getText().toString());
        String code = server.lastSms("13900000009");

        type(register, R.id.registe_authcode, code);
        // With the agreement box unchecked, the click fails on that check first, even though the
        // right code is typed.
        click(register, R.id.btn_register);
        assertEquals("请阅读并同意相关协议", toast());
        ((CheckBox) register.findViewById(R.id.registe_agree)).setChecked(true);
        // Once the box is checked, a mismatched code gets the phone-verification toast instead of
        // moving on.
        type(register, R.id.registe_authcode, wrongCode(code));
        click(register, R.id.btn_register);
        assertEquals("请进行手机验证", toast());

        type(register, R.id.registe_authcode, code);
        click(register, R.id.btn_register);
        // The right code starts the second step with the chosen house id and the phone as extras,
        // and the count-down button is enabled again.
        Intent second = started(register);
        assertEquals(102, second.getIntExtra("houseId", 0));
        assertEquals("13900000009", second.getStringExtra("phone"));
        assertTrue(countDown.isEnabled());
    }

    @Test
    public void registerSecondStepCreatesAnOwnerWhoCanLogIn() {
        // The second step is built directly from an intent carrying what the first step passes,
        // plus an invite code, so it needs no earlier screens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterSecondActivity.class)
                .putExtra("houseId", 102).putExtra("phone", "13900000009").putExtra("invite_code", "LC3202");
        RegisterSecondActivity second = follow(intent);
        type(second, R.id.registe_name, "赵敏");
        // This ID number differs from the accepted one only in its last, check character, so
        // validation refuses it.
        type(second, R.id.registe_idNo, "330106199007184028");
        type(second, R.id.registe_password, "abc123");
        type(second, R.id.registe_password_again, "abc123");
        click(second, R.id.btn_register);
        assertEquals("身份证信息有误", toast());
        type(second, R.id.registe_idNo, "330106199007184027");
        // With a valid ID, the next check compares the two passwords: abc124 against abc123 gets
        // the mismatch toast.
        type(second, R.id.registe_password_again, "abc124");
        click(second, R.id.btn_register);
        assertEquals("两次输入的密码不一致", toast());

        type(second, R.id.registe_password_again, "abc123");
        click(second, R.id.btn_register);
        // A successful register shows a dialog. Confirming it finishes the screen, and the server
        // now holds the owner with this name, sex value 2 and the house list [102].
        confirm(waitDialog(null));
        assertTrue(second.isFinishing());
        assertEquals("赵敏", server.owner("13900000009").getString("owName"));
        assertEquals(2, server.owner("13900000009").getIntValue("owSex"));
        assertEquals("[102]", server.owner("13900000009").getJSONArray("houses").toString());

        // The new owner can log in with the chosen password, and the mine tab shows the label of
        // the room picked in the first step.
        HomeActivity home = loginAs("13900000009", "abc123");
        assertEquals("绿城花园 3-2-102", text(fragment(home, com.selrelio.estate.module.home.MineFragment.class), R.id.mine_txt_house_selected));
    }

    @Test
    public void idCardValidation() {
        // Eighteen-character numbers are accepted, including one ending in a lowercase x. The
        // refusals are a wrong final check character, 17 and 19 characters, and a month of 13.
        assertTrue(Utils.iDCardValidate("330106198503123018"));
        assertTrue(Utils.iDCardValidate("11010519491231002x"));
        assertFalse(Utils.iDCardValidate("330106198503123017"));
        assertFalse(Utils.iDCardValidate("33010619850312301"));
        assertFalse(Utils.iDCardValidate("3301061985031230188"));
        assertFalse(Utils.iDCardValidate("330106198513123013"));
    }

    @Test
    public void signedRequestsAreCheckedByTheServer() {
        // MD5Util.encrypt gives the lowercase hex MD5 digest, as the known digest of abc shows.
        // Base64SecurityAction turns the JSON into Base64 that decodes back unchanged.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.encrypt("abc"));
        String object = new Base64SecurityAction().doAction("{\"ownId\":1}");
        assertEquals("{\"ownId\":1}", new String(android.util.Base64.decode(object, 0)));

        HomeActivity home = loginAs("13800000001", "123456");
        User user = new UserCache(home).getUser();
        BaseTransferEntity entity = new BaseTransferEntity();
        entity.setObject(object);
        // The sign is the MD5 of the encoded object followed by a key. With any key but the user's
        // randomKey, the server's first reply is the signature error.
        entity.setSign(MD5Util.encrypt(object + "not-the-key"));
        List<String> replies = new ArrayList<>();
        // The observer records each value or error message in order, so the two calls are told
        // apart by the size of the list.
        Observer<String> observer = new Observer<String>() {
            public void onSubscribe(Disposable d) {
            }

            public void onNext(String s) {
                replies.add(s);
            }

            public void onError(Throwable e) {
                replies.add(e.getMessage());
            }

            public void onComplete() {
            }
        };
        // The token is sent with a leading space and the Bearer prefix, the header form used for
        // this call.
        new UserApiHandle(home).getUserInfoByIdHide(" Bearer " + user.getToken(), entity, observer);
        waitUntil(() -> replies.size() == 1);
        assertEquals("签名错误", replies.get(0));
        // Signing with the cached user's randomKey passes, and the second reply is the owner's
        // record, whose phone is the logged-in one.
        entity.setSign(MD5Util.encrypt(object + user.getRandomKey()));
        new UserApiHandle(home).getUserInfoByIdHide(" Bearer " + user.getToken(), entity, observer);
        waitUntil(() -> replies.size() == 2);
        assertEquals("13800000001", JSON.parseObject(replies.get(1)).getString("owPhone"));
    }

    @Test
    public void userCacheKeepsTheUserUntilRemoved() {
        // A fresh install has no cached user. A user saved through one cache object is read
        // through another, because both use the user shared preferences.
        UserCache cache = new UserCache(RuntimeEnvironment.getApplication());
        assertNull(cache.getUser());
        User user = new User();
        user.setId(7);
        user.setHouseId(101);
        cache.setUser(user);
        assertEquals(101, new UserCache(RuntimeEnvironment.getApplication()).getUser().getHouseId());
        // After removeUser the cache returns null. It also returns null, rather than throwing,
        // when the stored value is not valid JSON.
        cache.removeUser();
        assertNull(cache.getUser());
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("user", "{broken").commit();
        assertNull(cache.getUser());
    }

    /**
     * Registration is reached from the login screen's left text link.
     */
    private static RegisterActivity registerScreen() {
        LoginActivity login = loginScreen();
        click(login, R.id.login_left_text);
        return follow(login);
    }

    /** Community, unit and room from the server's lists, with the labels the dialogs show. */
    private static void chooseRoom(RegisterActivity register) {
        // The latest dialog is captured first, so each choose waits for a newer one. The room list
        // opens right after the unit pick with no further click, and index 1 is picked in both.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(register, R.id.registe_house);
        dialog = choose(dialog, 0, "绿城花园");
        click(register, R.id.registe_houseid);
        dialog = choose(dialog, 1, "3幢2单元");
        choose(dialog, 1, "3幢2单元102房号");
        assertEquals("3幢2单元102房号", text(register, R.id.registe_houseid));
        assertFalse(text(register, R.id.registe_house).isEmpty());
    }
}
