/*
 * Checks and requests Android runtime permissions for a context wrapper, with a new helper made
 * per use through of(). request() tests whether any permission is denied, gathers the denied ones
 * and asks the activity to request them. In MainAct a static denial counter switches instead to a
 * dialog that opens the app settings page or finishes the activity. The dialog flag, counter and
 * asked set are static, shared by all helpers in the process, and checks run only on API 23 and
 * up.
 */
package com.lorsalix.mamamia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionHelper
{

    /**
     * Set when the settings dialog opens and cleared by either of its buttons; shared by every
     * helper.
     */
    private static boolean dialogShowing = false;
    public static byte denyCount = 0;//记录用户拒绝权限次数
    /**
     * Permissions already counted toward denyCount; never cleared, so it grows for the life of the
     * process.
     */
    private static final Set<String> askedPermissions = new HashSet<>();
    private ContextWrapper context;

    private PermissionHelper()
    {
    }

    /**
     * Each call makes a new helper for the given context; all counting state is static.
     */
    public static PermissionHelper of(ContextWrapper context)
    {
        PermissionHelper factory = new PermissionHelper();
        factory.context = context;
        return factory;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean collectDenied(List<String> deniedPermissions, String permission)
    {
        // Adds the permission when it is not granted, and returns false when the activity says no
        // rationale should be shown; request ignores the return value.
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(permission);

            //用户选择了拒绝`不再提示`
            if (context instanceof Activity) {
                if (!((Activity) context).shouldShowRequestPermissionRationale(permission)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isDialogShowing()
    {
        return dialogShowing;
    }

    /**
     * 跳转到app详细信息页
     */
    public void openAppSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page in system settings, addressed by a package: URI.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * 申请权限，未授权将发起权限申请请求
     * 可以跳转到app详细信息页
     *
     * @param permissions 待申请的权限
     * @return true已经授权，false未全部授权。
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean request(int requestCode, String... permissions)
    {
        // Returns true only when nothing is denied. Otherwise it returns false whether a request
        // was issued, the dialog was shown or nothing was done, and the system result arrives
        // later through the activity's permission callback with requestCode.
        boolean alreadyGranted = true;

        // Below API 23 nothing counts as denied, so this returns true without requesting.
        if (anyDenied(permissions)) {
            List<String> deniedList = new ArrayList<>();

            for (String permission : permissions) {
                collectDenied(deniedList, permission);
            }
            if (deniedList.size() > 0) {
                //拒绝后不弹出权限申请提示
                if (context instanceof MainAct) {
                    // Only MainAct counts denials. From the second denied request on, the settings
                    // dialog is shown instead of asking again. The static count spans all MainAct
                    // instances in the process, and restarts when a permission not asked before is requested.
                    if (!askedPermissions.containsAll(deniedList)) {
                        denyCount = 0;
                    }
                    // Example: a first request for CAMERA is denied; CAMERA was not yet asked, so
                    // the count resets, becomes 1, and the system prompt appears. A second
                    // request, still denied, finds it already asked: the count reaches 2, the
                    // dialog shows and false is returned. A later request for a new permission
                    // resets the count to 1.
                    askedPermissions.addAll(deniedList);
                    if (++denyCount >= 2) {
                        showDeniedDialog();
                        return false;
                    }


                }


                // Only an Activity can issue the request; other contexts just get false.
                if (context instanceof Activity) {
                    ((Activity) context).requestPermissions(deniedList.toArray(new String[deniedList.size()]), requestCode);
                }
            }

            alreadyGranted = false;
        }

        return alreadyGranted;
    }

    /**
     * 判断权限是否被拒绝
     * 注意：这里的permission不是数组
     *
     * @return true 被拒绝，false不是被拒绝
     */
    public boolean isDenied(String permission)
    {
        // Checks only on API 23 and up, where runtime permissions exist.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 判断权限集合
     * 只要有一个权限被拒绝就返回true
     *
     * @param permissions 权限数组
     * @return true 被拒绝，false不是被拒绝
     */
    public boolean anyDenied(String... permissions)
    {
        boolean isAnyDenied = false;

        // Stops at the first denied permission; an empty list returns false.
        for (String permission : permissions) {
            if (isDenied(permission)) {
                isAnyDenied = true;
                break;
            }
        }

        return isAnyDenied;
    }

    public void showDeniedDialog()
    {
        // Does nothing for a non-Activity context, leaving dialogShowing false.
        if (context instanceof Activity) {
            dialogShowing = true;
            DialogHelper.showPermissionDialog((Activity) context, new DialogHelper.ConfirmCallback() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onPrimary()
                        {
                            dialogShowing = false;
                            // The primary button sends the user to the app settings page; the
                            // secondary button closes the activity.
                            openAppSettings();
                        }

                        @Override
                        public void onSecondary()
                        {
                            dialogShowing = false;
                            ((Activity) context).finish();

                        }
            });
        }
    }
}
