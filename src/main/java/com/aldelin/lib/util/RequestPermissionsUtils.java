/*
 * Requests Android runtime permissions through RxPermissions and reports the outcome to a
 * PermissionsResult callback. On denial it turns the requested permission strings into display
 * names by looking them up in two index-aligned arrays, then shows a dialog that cannot be
 * dismissed by back or an outside tap and whose positive button opens the app's system settings
 * page. getInstance lazily creates one shared instance. A null or empty permission list counts as
 * success without asking.
 */
package com.aldelin.lib.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.aldelin.lib.util.rxpermissions.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

/**
 * 权限工具类
 */

public class RequestPermissionsUtils {

    /**
     * Shared instance; getInstance creates it on the first call and returns the same object
     * afterwards.
     */
    private static RequestPermissionsUtils permissionsUtils;

    /**
     * request calls onSuccess when the subscriber receives true or when no permissions were
     * passed, and calls onFail on false, before the denial dialog appears.
     */
    public interface PermissionsResult {
        void onSuccess();

        void onFail();
    }

    /**
     * 危险权限及其权限组，与DangerousPermissionsName按下标一一对应
     */
    public final String[] DangerousPermissions = new String[]{
            Manifest.permission_group.CONTACTS,//android.permission-group.CONTACTS
            Manifest.permission.WRITE_CONTACTS,//android.permission.WRITE_CONTACTS
            Manifest.permission.GET_ACCOUNTS,//android.permission.GET_ACCOUNTS
            Manifest.permission.READ_CONTACTS,//android.permission.READ_CONTACTS
            Manifest.permission_group.PHONE,//android.permission-group.PHONE
            Manifest.permission.READ_CALL_LOG,//android.permission.READ_CALL_LOG
            Manifest.permission.READ_PHONE_STATE,//android.permission.READ_PHONE_STATE
            Manifest.permission.CALL_PHONE,//android.permission.CALL_PHONE
            Manifest.permission.WRITE_CALL_LOG,//android.permission.WRITE_CALL_LOG
            Manifest.permission.USE_SIP,//android.permission.USE_SIP
            Manifest.permission.PROCESS_OUTGOING_CALLS,//android.permission.PROCESS_OUTGOING_CALLS
            Manifest.permission.ADD_VOICEMAIL,//com.android.voicemail.permission.ADD_VOICEMAIL
            Manifest.permission_group.CALENDAR,//android.permission-group.CALENDAR
            Manifest.permission.READ_CALENDAR,//android.permission.READ_CALENDAR
            Manifest.permission.WRITE_CALENDAR,//android.permission.WRITE_CALENDAR
            Manifest.permission_group.CAMERA,//android.permission-group.CAMERA
            Manifest.permission.CAMERA,//android.permission.CAMERA
            Manifest.permission_group.SENSORS,//android.permission-group.SENSORS
            Manifest.permission.BODY_SENSORS,//android.permission.BODY_SENSORS
            Manifest.permission_group.LOCATION,//android.permission-group.LOCATION
            Manifest.permission.ACCESS_FINE_LOCATION,//android.permission.ACCESS_FINE_LOCATION
            Manifest.permission.ACCESS_COARSE_LOCATION,//android.permission.ACCESS_COARSE_LOCATION
            Manifest.permission_group.STORAGE,//android.permission-group.STORAGE
            Manifest.permission.READ_EXTERNAL_STORAGE,//android.permission.READ_EXTERNAL_STORAGE
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//android.permission.WRITE_EXTERNAL_STORAGE
            Manifest.permission_group.MICROPHONE,//android.permission-group.MICROPHONE
            Manifest.permission.RECORD_AUDIO,//android.permission.RECORD_AUDIO
            Manifest.permission_group.SMS,//android.permission-group.SMS
            Manifest.permission.READ_SMS,//android.permission.READ_SMS
            Manifest.permission.RECEIVE_WAP_PUSH,//android.permission.RECEIVE_WAP_PUSH
            Manifest.permission.RECEIVE_MMS,//android.permission.RECEIVE_MMS
            Manifest.permission.RECEIVE_SMS,//android.permission.RECEIVE_SMS
            Manifest.permission.SEND_SMS,//android.permission.SEND_SMS
    };

    /**
     * Display names, one for each entry of DangerousPermissions at the same index; both arrays
     * hold 33 entries, and request reads the name at the matched index j, so adding, removing or
     * reordering an entry in only one array shifts every later name.
     */
    private String[] DangerousPermissionsName = new String[]{
            "联系人",//android.permission-group.CONTACTS
            "写入联系人",//android.permission.WRITE_CONTACTS
            "获取账户信息",//android.permission.GET_ACCOUNTS
            "读取联系人",//android.permission.READ_CONTACTS

            "电话",//android.permission-group.PHONE
            "读取通话记录",//android.permission.READ_CALL_LOG
            "获得通话状态",//android.permission.READ_PHONE_STATE
            "打电话",//android.permission.CALL_PHONE
            "写入通话记录",//android.permission.WRITE_CALL_LOG
            "使用SIP",//android.permission.USE_SIP
            "同时拨打电话",//android.permission.PROCESS_OUTGOING_CALLS
            "添加语音信箱",//com.android.voicemail.permission.ADD_VOICEMAIL

            "日程表",//android.permission-group.CALENDAR
            "读取日程表",//android.permission.READ_CALENDAR
            "写入日程表",//android.permission.WRITE_CALENDAR

            "相机",//android.permission-group.CAMERA
            "相机",//android.permission.CAMERA

            "传感器",//android.permission-group.SENSORS
            "传感器",//android.permission.BODY_SENSORS

            "位置信息",//android.permission-group.LOCATION
            "访问的精细定位",//android.permission.ACCESS_FINE_LOCATION
            "访问粗略的位置",//android.permission.ACCESS_COARSE_LOCATION
            "存储",//android.permission-group.STORAGE
            "读取文件",//android.permission.READ_EXTERNAL_STORAGE
            "写入文件",//android.permission.WRITE_EXTERNAL_STORAGE

            "麦克风",//android.permission-group.MICROPHONE
            "麦克风",//android.permission.RECORD_AUDIO

            "短信",//android.permission-group.SMS
            "读取短信",//android.permission.READ_SMS
            "接收短信",//android.permission.RECEIVE_WAP_PUSH
            "监听彩信",//android.permission.RECEIVE_MMS
            "监听短信",//android.permission.RECEIVE_SMS
            "发送短信",//android.permission.SEND_SMS
    };

    /**
     * Package-private, so code outside the package goes through getInstance, while code in the
     * same package can still create its own instances.
     */
    RequestPermissionsUtils() {
    }

    public static RequestPermissionsUtils getInstance() {
        if (null == permissionsUtils) {
            permissionsUtils = new RequestPermissionsUtils();
        }
        return permissionsUtils;
    }

    /**
     * 申请权限
     *
     * @param activity          当前页面
     * @param permissionsResult 回调接口
     * @param permission        权限数组
     */
    public void request(final Activity activity, final PermissionsResult permissionsResult, final String... permission) {
        // Null or zero-length varargs skip RxPermissions entirely and report success, so callers
        // can pass a computed list that may be empty.
        if (null == permission || permission.length <= 0) {
            if (null != permissionsResult) {
                permissionsResult.onSuccess();
            }
            return;
        }
        // A new RxPermissions is built around the given activity on every call; the consumer below
        // runs when its request delivers a result.
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(permission).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean granted) throws Exception {
                // One Boolean covers all requested permissions together; the callback gets no
                // per-permission outcome.
                if (granted) {
                    if (null != permissionsResult) {
                        permissionsResult.onSuccess();
                    }
                } else {
                    if (null != permissionsResult) {
                        permissionsResult.onFail();
                    }
                    // Builds a comma-joined name list: requesting READ_CONTACTS and CAMERA appends
                    // "读取联系人," then "相机,", which the trim below turns into "读取联系人,相机". Permissions
                    // missing from DangerousPermissions add nothing, and because no string appears
                    // twice in that array, each requested permission adds at most one name.
                    String message = "";
                    for (int i = 0; i < permission.length; i++) {
                        for (int j = 0; j < DangerousPermissions.length; j++) {
                            if (permission[i].equals(DangerousPermissions[j])) {
                                message += DangerousPermissionsName[j] + ",";
                            }
                        }
                    }
                    // Drops the trailing comma; an empty message stays empty, so the dialog leaves
                    // out the parentheses.
                    String substring = message.isEmpty() ? "" : message.substring(0, message.length() - 1);
                    showFailGetPermissions(activity, substring);
                }
            }
        });
    }

    /**
     * Returns at once for a null activity; any exception while building or showing the dialog is
     * printed and dropped, so it never propagates out of the subscriber.
     */
    private void showFailGetPermissions(final Activity activity, String message) {
        if (null == activity) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("帮助");
            // With an empty message the text has no parenthesised list; otherwise the joined names
            // appear in parentheses right after the opening phrase.
            builder.setMessage("当前应用缺少" + (TextUtils.isEmpty(message) ? "" : ("(" + message + ")")) + "必要权限,部分功能不能正常使用。\n" +
                    "请点击\"设置\"-\"权限\"-打开所需权限。\n" +
                    "最后点击两次后退按钮，即可返回。");
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: URI targets this app's own details page in system settings,
                    // where permissions can be granted by hand; returning from there does not
                    // re-run the request.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton("忽略", null);
            // Back or an outside tap does not close the dialog, so the user must pick 设置 or 忽略,
            // and 忽略, having no listener, only closes it.
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
