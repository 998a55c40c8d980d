/*
 * Copies a game ROM bundled in the app's assets to a folder on external storage and opens it in an
 * external emulator activity. onCreate builds the target paths, then runs one copy-and-launch
 * sequence: through PermissionHelper's onSuccess callback on API 23 and up, or directly on older
 * devices. The sequence tries one emulator package, then a second, and if both fail shows a dialog
 * that copies a bundled APK and opens the system installer on it. Every outcome ends with
 * finish(). onRequestPermissionsResult must forward to the helper so its callbacks can fire.
 */
package com.norlaria.gbalauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.alexbykov.nopermission.PermissionHelper;

/**
 * Has no UI of its own beyond the layout and the fallback dialog; each path through onCreate
 * either starts another activity or shows a toast, then closes this one.
 */
public class MainActivity extends Activity {

    /**
     * Both storage permissions are requested together, so onSuccess runs only when the whole array
     * is granted.
     */
    String[] PermissionString = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Kept as a field rather than a local because onRequestPermissionsResult needs the same
     * instance that started the check.
     */
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // rom and Myboy resolve to the same paths that the copy steps later build from appFolder.
        // The URIs sent to other apps therefore point at the freshly copied files.
        final File rom = new File(Environment.getExternalStorageDirectory()+"/MyBoy/"+this.getPackageName()+"/rom.zip");
        final File Myboy = new File(Environment.getExternalStorageDirectory()+"/MyBoy/"+this.getPackageName()+"/Myboy.apk");
        // One folder per package name under external storage, so several launcher builds with
        // different package names do not overwrite each other's rom.zip.
        final File appFolder = new File(Environment.getExternalStorageDirectory()+"/MyBoy/"+this.getPackageName());

        permissionHelper = new PermissionHelper(this);
        // Runtime permission prompts exist only from API 23. Older devices grant manifest
        // permissions at install time, so the else branch copies and launches without asking.
        if (Build.VERSION.SDK_INT>=23){
            permissionHelper.check(PermissionString)
                    .onSuccess(new Runnable() {
                        @Override
                        public void run() {
                            // mkdirs creates any missing parents; its result is not checked, so a
                            // failure shows up later as an IOException from FileOutputStream.
                            if (!appFolder.exists()){
                                appFolder.mkdirs();
                            }
                            InputStream myInput;
                            OutputStream myOutput;

                            try {
                                // Overwrites any earlier rom.zip on every launch, so the copy on
                                // disk always matches the bundled asset.
                                myInput = getAssets().open("rom.zip");
                                File file = new File(appFolder,"rom.zip");
                                myOutput = new FileOutputStream(file);

                                byte[] buffer = new byte[1024];
                                int length;
                                // read returns the number of bytes filled or -1 at end of stream.
                                // For example, a 2500-byte asset is copied as writes of 1024, 1024
                                // and 452 bytes, and the next read returns -1.
                                while (-1 != (length = myInput.read(buffer))) {
                                    myOutput.write(buffer, 0, length);
                                }

                                // The streams are closed only on the success path; an exception
                                // thrown during the loop goes to the catch below without reaching
                                // these calls.
                                myInput.close();
                                myOutput.flush();

                                myOutput.close();
                                // Only runs after the copy finishes, so the emulator never
                                // receives a path to a partly written file.
                                try {
                                    Intent intent = new Intent();
                                    // setClassName targets one exact activity; if that package is
                                    // not installed, startActivity throws
                                    // ActivityNotFoundException and control moves to the second
                                    // package.
                                    intent.setClassName("com.fastemulator.gba","com.fastemulator.gba.EmulatorActivity");
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri romUri;
                                    if (Build.VERSION.SDK_INT>=24){
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The authority must match a provider declared in the
                                        // manifest, and the path must be covered by its configured
                                        // paths. Otherwise getUriForFile throws
                                        // IllegalArgumentException, which this catch treats like a
                                        // missing emulator.
                                        romUri = FileProvider.getUriForFile(getApplicationContext(),getPackageName() + ".FileProvider", rom);
                                    }else{
                                        romUri = Uri.fromFile(rom);
                                    }
                                    intent.setData(romUri);
                                    startActivity(intent);
                                    // Closing the launcher right after handing off keeps it out of
                                    // the back stack.
                                    finish();
                                }catch (Exception e){
                                    // Try the alternate emulator package
                                    try {
                                        Intent intent = new Intent();
                                        // Same activity class name under a different package; this
                                        // catch gives the second install a chance before giving
                                        // up.
                                        intent.setClassName("com.fastemulator.gbaES", "com.fastemulator.gba.EmulatorActivity");
                                        intent.setAction(Intent.ACTION_VIEW);
                                        Uri romUri;
                                        if (Build.VERSION.SDK_INT>=24){
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            romUri = FileProvider.getUriForFile(getApplicationContext(),getPackageName() + ".FileProvider", rom);
                                        }else{
                                            romUri = Uri.fromFile(rom);
                                        }
                                        intent.setData(romUri);
                                        startActivity(intent);
                                        finish();
                                    }catch (Exception e1){
                                        // Reached only when both launch attempts threw. Whatever
                                        // the user picks, the activity finishes afterwards.
                                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                        alert.setTitle("提示");
                                        alert.setMessage("需要安装Myboy模拟器，并手动打开一次Myboy给予权限！");
                                        // Copies the bundled APK on demand only, so devices that
                                        // already have an emulator never write it to storage.
                                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                InputStream myInput;
                                                OutputStream myOutput;

                                                try {
                                                    // Uses the same buffered copy as the ROM. Any
                                                    // failure returns early after a toast so the
                                                    // installer is never opened on a missing or partial
                                                    // file.
                                                    myInput = getAssets().open("Myboy.apk");
                                                    File file = new File(appFolder,"Myboy.apk");
                                                    myOutput = new FileOutputStream(file);

                                                    byte[] buffer = new byte[1024];
                                                    int length;
                                                    while (-1 != (length = myInput.read(buffer))) {
                                                        myOutput.write(buffer, 0, length);
                                                    }

                                                    myInput.close();
                                                    myOutput.flush();

                                                    myOutput.close();

                                                }catch (Exception e3){
                                                    e3.printStackTrace();
                                                    Toast.makeText(MainActivity.this, "文件复制失败，无法打开！", Toast.LENGTH_SHORT).show();
                                                    finish();
                                                    return;
                                                }
                                                // ACTION_VIEW with the package-archive MIME type
                                                // lets the system pick its package installer for the
                                                // copied APK.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                if(Build.VERSION.SDK_INT >= 24){
                                                    // setFlags replaces the whole flag set rather than
                                                    // adding to it, so on API 24 and up the intent
                                                    // carries only the read grant.
                                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    String authority = getPackageName() + ".FileProvider";
                                                    // Uses the Myboy path built in onCreate, which
                                                    // equals the file just written into appFolder.
                                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), authority , Myboy);
                                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                                }else{
                                                    intent.setDataAndType(Uri.fromFile(Myboy),
                                                            "application/vnd.android.package-archive");
                                                }
                                                startActivity(intent);
                                                // After the installer starts, the launcher closes;
                                                // the user must reopen it to run the ROM once
                                                // installation is done.
                                                finish();
                                            }
                                        });
                                        // Cancelling simply closes the launcher without copying
                                        // anything.
                                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                        // The dialog uses the default cancelable setting, so
                                        // dismissing it with back neither installs nor finishes.
                                        alert.create().show();
                                    }
                                }
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // Covers failures to open the asset or write rom.zip, such as when
                                // the storage folder could not be created.
                                Toast.makeText(MainActivity.this, "文件复制失败，无法打开！", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            }
                    })
                    .onDenied(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "未给予权限，无法打开！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    })
                    .onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "未给予权限，无法打开！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    })
                    .run();
        }else{
            // Pre-23 path: the same steps as the onSuccess callback, run synchronously inside
            // onCreate.
            if (!appFolder.exists()){
                appFolder.mkdirs();
            }
            InputStream myInput;
            OutputStream myOutput;

            try {
                // Same overwrite-on-every-launch copy of the bundled ROM as in the permission
                // path.
                myInput = getAssets().open("rom.zip");
                File file = new File(appFolder,"rom.zip");
                myOutput = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                int length;
                while (-1 != (length = myInput.read(buffer))) {
                    myOutput.write(buffer, 0, length);
                }

                myInput.close();
                myOutput.flush();

                myOutput.close();
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.fastemulator.gba","com.fastemulator.gba.EmulatorActivity");
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri romUri;
                    // Unlike the permission path, no read-grant flag is added here before the
                    // content URI is attached.
                    if (Build.VERSION.SDK_INT>=24){
                        romUri = FileProvider.getUriForFile(getApplicationContext(),getPackageName() + ".FileProvider", rom);
                    }else{
                        romUri = Uri.fromFile(rom);
                    }
                    intent.setData(romUri);
                    startActivity(intent);
                    finish();
                }catch (Exception e){
                    // Try the alternate emulator package
                    try {
                        Intent intent = new Intent();
                        // Second package, tried only after the first startActivity throws.
                        intent.setClassName("com.fastemulator.gbaES", "com.fastemulator.gba.EmulatorActivity");
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri romUri;
                        if (Build.VERSION.SDK_INT>=24){
                            romUri = FileProvider.getUriForFile(getApplicationContext(),getPackageName() + ".FileProvider", rom);
                        }else{
                            romUri = Uri.fromFile(rom);
                        }
                        intent.setData(romUri);
                        startActivity(intent);
                        finish();
                    }catch (Exception e1){
                        // Same install prompt as in the permission path, offering to copy and open
                        // the bundled APK.
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle("提示");
                        alert.setMessage("需要安装Myboy模拟器，并手动打开一次Myboy给予权限！");
                        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                InputStream myInput;
                                OutputStream myOutput;

                                try {
                                    // Failure here shows a toast and returns before any installer
                                    // intent is built.
                                    myInput = getAssets().open("Myboy.apk");
                                    File file = new File(appFolder,"Myboy.apk");
                                    myOutput = new FileOutputStream(file);

                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while (-1 != (length = myInput.read(buffer))) {
                                        myOutput.write(buffer, 0, length);
                                    }

                                    myInput.close();
                                    myOutput.flush();

                                    myOutput.close();

                                }catch (Exception e3){
                                    e3.printStackTrace();
                                    Toast.makeText(MainActivity.this, "文件复制失败，无法打开！", Toast.LENGTH_SHORT).show();
                                    finish();
                                    return;
                                }
                                // Builds the installer intent the same way as in the permission
                                // path, with the API 24 switch to a content URI.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if(Build.VERSION.SDK_INT >= 24){
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    String authority = getPackageName() + ".FileProvider";
                                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), authority , Myboy);
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                }else{
                                    intent.setDataAndType(Uri.fromFile(Myboy),
                                            "application/vnd.android.package-archive");
                                }
                                startActivity(intent);
                                finish();
                            }
                        });
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        // The activity stays open behind the dialog until one of the buttons calls
                        // finish().
                        alert.create().show();
                    }
                }

            }
            catch (IOException e) {
                // Any IOException from the ROM copy ends the launch with a toast.
                e.printStackTrace();
                Toast.makeText(MainActivity.this, "文件复制失败，无法打开！", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Without this forwarding, PermissionHelper never learns the user's answer, so none of the
     * onSuccess, onDenied or onNeverAskAgain callbacks would run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
