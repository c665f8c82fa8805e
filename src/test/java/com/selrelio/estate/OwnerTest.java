/*
 * Drives the owner's screens with Robolectric, as the owner with phone 13800000001, and checks
 * what each screen shows along with the records that `server` holds afterwards. Most tests log in,
 * click a row of the home activity's mine tab, and then poll with waitUntil until the data the
 * screen loads has arrived. Helpers hand a finished screen's result back with receiveResult,
 * because Robolectric does not deliver activity results on its own. Some tests then change data on
 * the server: they delete and add houses, edit name and ID number, or change the password. Later
 * steps of the same test rely on those changes.
 */
package com.selrelio.estate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.History;
import com.selrelio.estate.module.home.HomeActivity;
import com.selrelio.estate.module.home.MineFragment;
import com.selrelio.estate.module.home.MyHomeTabFragment;
import com.selrelio.estate.module.house.AddHouseActivity;
import com.selrelio.estate.module.payrecord.PayRecordAdapter;
import com.selrelio.estate.module.setting.AboutUsActivity;
import com.selrelio.estate.module.setting.PersonMessageActivity;
import com.selrelio.estate.module.setting.UpdatePasswordActivity;
import com.selrelio.estate.module.enter.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 11 to 19: notices, family, houses, bean records, settings, details, password, about, tabs. */
public class OwnerTest extends AppTest {

    /**
     * JUnit makes a fresh instance for each test, so these fields hold only the current test's
     * login and mine tab.
     */
    private HomeActivity home;
    private MineFragment mine;

    /** Logs in as the first owner and opens the mine tab's row. */
    private <T extends Activity> T openRow(int row) {
        home = loginAs("13800000001", "123456");
        mine = fragment(home, MineFragment.class);
        // performClick returns true only when the view has a click listener, so the assertion
        // fails if the row stops responding instead of silently doing nothing.
        assertTrue(mine.getView().findViewById(row).performClick());
        return follow(home);
    }

    /**
     * Waits for an exact row count, so a list that loads one row more than expected does not
     * satisfy the wait.
     */
    private static ListAdapter waitList(Activity activity, int id, int count) {
        ListView list = activity.findViewById(id);
        // The adapter is checked for null first, so a list with no adapter yet keeps the wait
        // going instead of throwing.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list.getAdapter();
    }

    /** The message in the request's waiting dialog, which turns into the error. */
    private static String waitingMessage(MobileActivity activity) {
        // Returns the text of the first DialogFragment that currently has a dialog. Fragments
        // whose dialog is gone are passed over.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof android.support.v4.app.DialogFragment && ((android.support.v4.app.DialogFragment) fragment).getDialog() != null) {
                // Relies on that dialog's layout having the lib's tip view; if findViewById gives
                // null, this throws.
                return ((TextView) ((android.support.v4.app.DialogFragment) fragment).getDialog().findViewById(com.aldelin.lib.http.R.id.tip)).getText().toString();
            }
        }
        // Null when no dialog is up, so a condition such as "验证码错误".equals(waitingMessage(...))
        // stays false and the wait goes on.
        return null;
    }

    private static String row(ListAdapter adapter, int position, int id) {
        // Builds a fresh row view with no recycled view and no parent, so it reads what the
        // adapter binds for that position now rather than what is on screen.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void noticesOpenTheirDetail() {
        Activity notices = openRow(R.id.notice);
        ListAdapter adapter = waitList(notices, R.id.notification_list, 2);
        // Row 1 is read here, but row 0 is clicked below, so the detail is checked against a
        // different notice than this one.
        assertEquals("电梯年检", row(adapter, 1, R.id.notice_title));
        ListView list = notices.findViewById(R.id.notification_list);
        shadowOf(list).performItemClick(0);
        Activity detail = follow(notices);
        assertEquals("停水通知", text(detail, R.id.notice_title));
        assertEquals("本周六上午8点至12点3幢停水检修，请提前储水。", text(detail, R.id.notice_content));
        // The expected date is computed from the run's own date, so the test holds on any day only
        // while the notice stays dated two days back.
        assertEquals(LocalDate.now().minusDays(2).toString(), text(detail, R.id.notice_date));
    }

    @Test
    public void familyMembersAndTheInviteCode() {
        Activity family = openRow(R.id.mine_layout_family);
        ListAdapter adapter = waitList(family, R.id.member_list, 2);
        View second = adapter.getView(1, null, null);
        assertEquals("李娜", ((TextView) second.findViewById(R.id.member_name)).getText().toString());
        assertEquals("13800000002", ((TextView) second.findViewById(R.id.member_phone)).getText().toString());
        // getCreatedFromResId reports which drawable resource made the image, so the avatar is
        // checked by resource id instead of comparing bitmaps.
        assertEquals(R.drawable.img_default_head_girl,
                shadowOf(((android.widget.ImageView) second.findViewById(R.id.sex_img)).getDrawable()).getCreatedFromResId());
        click(family, R.id.add_member);
        AlertDialog dialog = waitDialog(null);
        assertEquals("LC3201", ((TextView) dialog.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void housesAreDeletedAndAddedAndHomeReloadsThem() {
        home = loginAs("13800000001", "123456");
        mine = fragment(home, MineFragment.class);
        assertTrue(mine.getView().findViewById(R.id.mine_layout_houseinfo).performClick());
        // The Intent is kept so that the houses screen's result can be handed back to home with
        // receiveResult later.
        Intent toHouses = started(home);
        Activity houses = follow(toHouses);
        // Three rows are two houses plus the add row.
        ListAdapter adapter = waitList(houses, R.id.listview, 3);
        assertEquals("绿城花园 3-2-101", row(adapter, 0, R.id.house_address));
        assertEquals("58", row(adapter, 1, R.id.bean_balance));

        // Deleting row 1 leaves only house 101 on the server, and the adapter shrinks from 3 rows
        // to 2.
        adapter.getView(1, null, null).findViewById(R.id.tv_delete).performClick();
        waitUntil(() -> adapter.getCount() == 2);
        assertEquals("[101]", server.owner("13800000001").getJSONArray("houses").toString());

        // With one house left, row 1 is now the add row, so clicking it starts AddHouseActivity.
        adapter.getView(1, null, null).performClick();
        Intent toAdd = started(houses);
        AddHouseActivity add = follow(toAdd);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(add, R.id.registe_house);
        // Community, then building and unit, then room, are picked in that order, each from the
        // dialog that the previous pick leads to.
        dialog = choose(dialog, 1, "阳光小区");
        click(add, R.id.registe_houseid);
        dialog = choose(dialog, 1, "2幢1单元");
        choose(dialog, 0, "2幢1单元101房号");
        type(add, R.id.invite_code, "YG2103");
        click(add, R.id.btn_register);
        // The toast and the server check wait until the add screen finishes, so its request has
        // completed.
        waitUntil(add::isFinishing);
        assertEquals("新增成功", toast());
        assertEquals("[101,203]", server.owner("13800000001").getJSONArray("houses").toString());

        // Handing RESULT_OK back makes the houses screen reload, bringing the count back to 3 with
        // the new house in row 1.
        shadowOf(houses).receiveResult(toAdd, Activity.RESULT_OK, null);
        waitUntil(() -> adapter.getCount() == 3 && row(adapter, 1, R.id.house_address).equals("阳光小区 2-1-101"));
        // The back key must set RESULT_OK on the houses screen, which is then passed on to home by
        // hand.
        houses.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(houses).getResultCode());
        shadowOf(home).receiveResult(toHouses, Activity.RESULT_OK, null);
        // The house picker lists the reloaded houses once home has them.
        waitUntil(() -> {
            // Each attempt clicks again and reads the newest dialog, because an earlier dialog may
            // still list the houses from before the reload.
            mine.getView().findViewById(R.id.mine_txt_house_selected).performClick();
            CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
            return items.length == 2 && "阳光小区 2-1-101".equals(items[1].toString());
        });

        // The selected house deleted: home selects the first one left, now and at the next start.
        deleteFirstHouse(home, 3);
        waitUntil(() -> "阳光小区 2-1-101".equals(text(mine, R.id.mine_txt_house_selected)));
        // After a restart, the selection must be the one saved from the previous run.
        HomeActivity next = restart();
        waitUntil(() -> "阳光小区 2-1-101".equals(text(fragment(next, MineFragment.class), R.id.mine_txt_house_selected)));

        // The last house deleted: the owner is logged out as one without a house.
        deleteFirstHouse(next, 2);
        waitUntil(() -> "账号信息错误，请联系管理员或物业！".equals(toast()));
        assertEquals(LoginActivity.class.getName(), startedName(next));
        assertNull(new UserCache(next).getUser());
    }

    /** From home's mine tab, deletes the first house in the list of the given rows (houses and the add row), and goes back. */
    private static void deleteFirstHouse(HomeActivity home, int rows) {
        assertTrue(fragment(home, MineFragment.class).getView().findViewById(R.id.mine_layout_houseinfo).performClick());
        Intent toHouses = started(home);
        Activity houses = follow(toHouses);
        ListAdapter adapter = waitList(houses, R.id.listview, rows);
        adapter.getView(0, null, null).findViewById(R.id.tv_delete).performClick();
        // The wait ends once exactly one row has gone, for example 3 rows become 2.
        waitUntil(() -> adapter.getCount() == rows - 1);
        houses.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without this hand-back, home would not see the deletion; the callers' waits on the house
        // picker and the selected house depend on it.
        shadowOf(home).receiveResult(toHouses, Activity.RESULT_OK, null);
    }

    @Test
    public void beanRecordsBetweenTwoDates() {
        Activity records = openRow(R.id.mine_layout_accoutinfo);
        LocalDate today = LocalDate.now();
        // minusMonths clamps to the month's last valid day, for example 31 May minus 3 months
        // gives 28 or 29 February, so the expected text follows the same rule.
        assertEquals(today.minusMonths(3).toString(), text(records, R.id.before_date));
        assertEquals(today.toString(), text(records, R.id.after_date));
        ListAdapter adapter = waitList(records, R.id.record_list, 2);
        assertEquals("+20", row(adapter, 0, R.id.gold_bean));
        assertEquals("-50", row(adapter, 1, R.id.gold_bean));
        // The -50 record, 40 days back, falls inside the default three-month range.
        assertEquals(today.minusDays(40).toString(), row(adapter, 1, R.id.pay_date));

        click(records, R.id.before_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate from = today.minusMonths(6);
        // DatePicker months are zero-based, so June (getMonthValue 6) is passed as 5.
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        confirm(picker);
        assertEquals(from.toString(), text(records, R.id.before_date));
        // Widening the range to six months adds a third record (+15) at the end of the list.
        waitUntil(() -> adapter.getCount() == 3);
        assertEquals("+15", row(adapter, 2, R.id.gold_bean));
    }

    @Test
    public void recordSignFollowsItsType() {
        // The screen serves only as the context for a hand-built adapter, and the cast fails if it
        // is not a FragmentActivity.
        Activity records = openRow(R.id.mine_layout_accoutinfo);
        List<History> histories = new ArrayList<>();
        for (String type : Arrays.asList("获得", "抵扣", "调整")) {
            History history = new History();
            history.setType(type);
            history.setCount(7);
            histories.add(history);
        }
        PayRecordAdapter adapter = new PayRecordAdapter((android.support.v4.app.FragmentActivity) records, histories);
        // Same count 7 throughout: 获得 gives "+7", 抵扣 gives "-7", and 调整 gets no text.
        assertEquals("+7", row(adapter, 0, R.id.gold_bean));
        assertEquals("-7", row(adapter, 1, R.id.gold_bean));
        assertEquals("", row(adapter, 2, R.id.gold_bean));
    }

    @Test
    public void settingsLeadToDetailsPasswordAndAbout() {
        Activity settings = openRow(R.id.mine_layout_setting);
        click(settings, R.id.setting_person);
        // The person and password rows are checked only by the class they start; only the about
        // screen is opened.
        assertEquals(PersonMessageActivity.class.getName(), startedName(settings));
        click(settings, R.id.setting_password);
        assertEquals(UpdatePasswordActivity.class.getName(), startedName(settings));
        click(settings, R.id.setting_about);
        AboutUsActivity about = follow(settings);
        assertEquals("关于我们", about.getTitle().toString());
    }

    @Test
    public void personalDetailsChangeNameAndIdNumber() {
        Activity settings = openRow(R.id.mine_layout_setting);
        click(settings, R.id.setting_person);
        Activity person = follow(settings);
        assertEquals("张伟", text(person, R.id.user_name));
        assertEquals("男", text(person, R.id.user_sex));
        assertEquals("330106198503123018", text(person, R.id.user_id));

        update(person, R.id.user_name_layout, "张大伟");
        // The new name must reach both the server record and the row shown once the result is
        // handed back.
        assertEquals("张大伟", server.owner("13800000001").getString("owName"));
        assertEquals("张大伟", text(person, R.id.user_name));

        click(person, R.id.user_id_layout);
        MobileActivity shortId = follow(started(person));
        // Ten digits, which the screen rejects with a toast and stays open.
        type(shortId, R.id.content, "3301061990");
        shadowOf(shortId).clickMenuItem(R.id.menu_submit);
        assertEquals("身份证信息有误", toast());
        assertFalse(shortId.isFinishing());

        update(person, R.id.user_id_layout, "330106199007184027");
        // The expected values follow the number itself. 199007 is its seventh to twelfth digits,
        // and its seventeenth digit 2 is even, which the national ID standard marks female; the
        // first number's seventeenth digit 1 goes with 男.
        assertEquals(2, server.owner("13800000001").getIntValue("owSex"));
        assertEquals("199007", server.owner("13800000001").getString("owBirDate"));
        assertEquals("女", text(person, R.id.user_sex));
        assertEquals("330106199007184027", text(person, R.id.user_id));
        // Polled, since the cached user may be updated after the screen shows the new number.
        waitUntil(() -> "330106199007184027".equals(new UserCache(person).getUser().getIdCard()));
    }

    /** Opens the row's edit screen, submits the text from its menu and hands the result back. */
    private static void update(Activity person, int row, String value) {
        click(person, row);
        Intent toEdit = started(person);
        MobileActivity edit = follow(toEdit);
        type(edit, R.id.content, value);
        shadowOf(edit).clickMenuItem(R.id.menu_submit);
        // The result code and intent are read only after finishing, once the edit screen has set
        // them.
        waitUntil(edit::isFinishing);
        // Passes on whatever result the edit screen set, so a cancelled edit reaches the person
        // screen just as it would on a device.
        shadowOf(person).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void passwordChangeNeedsTheCodeThenLogsOut() {
        Activity settings = openRow(R.id.mine_layout_setting);
        click(settings, R.id.setting_password);
        Activity password = follow(settings);
        // The new password is checked before the code, so an empty form gives 请填写新密码 first and a
        // filled one without a code gives 请进行手机验证.
        click(password, R.id.btn_submit);
        assertEquals("请填写新密码", toast());
        type(password, R.id.update_password, "newpass1");
        click(password, R.id.btn_submit);
        assertEquals("请进行手机验证", toast());

        click(password, R.id.count_down_button);
        // The disabled button shows that the code request went out and the countdown started.
        waitUntil(() -> !password.findViewById(R.id.count_down_button).isEnabled());
        // The server, which alone knows the code, refuses a wrong one.
        String code = server.lastSms("13800000001");
        type(password, R.id.update_authcode, wrongCode(code));
        click(password, R.id.btn_submit);
        // A wrong code is reported in the waiting dialog rather than a toast, and the stored
        // password stays 123456.
        waitUntil(() -> "验证码错误".equals(waitingMessage((MobileActivity) password)));
        assertEquals("123456", server.owner("13800000001").getString("pwd"));
        type(password, R.id.update_authcode, code);
        click(password, R.id.btn_submit);
        waitUntil(() -> "请重新登录".equals(toast()));
        assertEquals(LoginActivity.class.getName(), startedName(password));
        assertNull(new UserCache(password).getUser());
        assertEquals("newpass1", server.owner("13800000001").getString("pwd"));
        // Logging in with the new password must work and land on home with the first house
        // selected.
        assertEquals("绿城花园 3-2-101", text(fragment(loginAs("13800000001", "newpass1"), MineFragment.class), R.id.mine_txt_house_selected));
    }

    @Test
    public void tabFragmentShowsTheTabTitleInTheActionBar() {
        MobileActivity activity = Robolectric.buildActivity(MobileActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its tabs and action bar title exist before
        // the lookups below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyHomeTabFragment()).commitNow();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("主页", ((TextView) bar.getCustomView().findViewById(R.id.title)).getText().toString());
        tabs.getTabAt(1).select();
        assertEquals("我的", ((TextView) bar.getCustomView().findViewById(R.id.title)).getText().toString());
        // The tab fragment must leave the up arrow off.
        assertFalse((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
