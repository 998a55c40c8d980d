/*
 * Stand-in for the outside library ru.alexbykov:nopermission, which no registry here serves.
 * Written from MainActivity's calls alone: it checks the permissions, asks Android for the
 * missing ones, and on the answer runs the success, denied or never-ask-again callback.
 */
package ru.alexbykov.nopermission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static final int REQUEST_CODE = 98;

    private final Activity activity;
    private String[] permissions;
    private Runnable successListener;
    private Runnable deniedListener;
    private Runnable neverAskAgainListener;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public PermissionHelper check(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionHelper onSuccess(Runnable listener) {
        successListener = listener;
        return this;
    }

    public PermissionHelper onDenied(Runnable listener) {
        deniedListener = listener;
        return this;
    }

    public PermissionHelper onNeverAskAgain(Runnable listener) {
        neverAskAgainListener = listener;
        return this;
    }

    public void run() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            successListener.run();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty answer means the prompt was dismissed: nothing was granted.
        if (grantResults.length == 0) {
            deniedListener.run();
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    deniedListener.run();
                } else {
                    neverAskAgainListener.run();
                }
                return;
            }
        }
        successListener.run();
    }
}
