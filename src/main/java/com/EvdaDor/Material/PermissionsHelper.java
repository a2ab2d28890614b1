/*
 * Wraps the runtime READ_EXTERNAL_STORAGE permission flow for one activity: checking it,
 * requesting it with PERMISSIONS_REQUEST_CODE, and reading the result through
 * handleOnRequestPermissionResult. When a request is denied, the permission is still missing and
 * no rationale is due, it shows a non-cancelable dialog whose button opens this app's details
 * settings. That settings screen is started for a result with RETURN_FROM_SETTINGS, so the
 * activity can check the permission again when the user returns.
 */
package com.EvdaDor.Material;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.EvdaDor.R;

public class PermissionsHelper{

    private Activity activity;
    // Handling Permissions
    public static final int PERMISSIONS_REQUEST_CODE = 21;
    public static final int RETURN_FROM_OVERDRAW_SETTING = 24;
    public static final int RETURN_FROM_SETTINGS = 42;

    /**
     * Holds the most recently shown dialog; each showPermissionsDialog call replaces it.
     */
    private Dialog permissionsDialog;

    public PermissionsHelper(Activity context){
        activity = context;
    }

    public static final String[] INITIAL_PERMS = {
            Manifest.permission.READ_EXTERNAL_STORAGE};


    /**
     * Closes any open dialog, then opens this package's app details screen for a result.
     */
    public void onClickSystemSettings() {
        if (permissionsDialog != null && permissionsDialog.isShowing())
            permissionsDialog.dismiss();

        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.EvdaDor"));
        activity.startActivityForResult(intent, RETURN_FROM_SETTINGS);
    }

    @TargetApi(23)
    public boolean hasPermissions(){
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldShowPermissionRationales(){
        return
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The outcome comes back to the activity's onRequestPermissionsResult with
     * PERMISSIONS_REQUEST_CODE, for handleOnRequestPermissionResult.
     */
    public void requestPermissions(){
        ActivityCompat.requestPermissions(activity, INITIAL_PERMS, PERMISSIONS_REQUEST_CODE);
    }

    public void showPermissionsDialog(String title, String message, String buttonText,
                                             View.OnClickListener onButtonClickListener){

        permissionsDialog = new Dialog(activity);
        permissionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionsDialog.setContentView(R.layout.dialog_permission_denied);

        ((TextView) permissionsDialog.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) permissionsDialog.findViewById(R.id.dialog_message)).setText(message);
        ((Button) permissionsDialog.findViewById(R.id.dialog_button_primary)).setText(buttonText);

        permissionsDialog.findViewById(
                R.id.dialog_button_primary).setOnClickListener(onButtonClickListener);
        // Back and outside taps do not close it; only the button's listener or
        // dismissPermissionsDialog can.
        permissionsDialog.setCancelable(false);

        permissionsDialog.show();
    }

    public void dismissPermissionsDialog(){
        if(permissionsDialog != null && permissionsDialog.isShowing())
            permissionsDialog.dismiss();
    }

    public void requestStandardPermissionsDialog(){
        Resources res = activity.getResources();
        String title = res.getString(R.string.permissions_required);
        String message = res.getString(R.string.ap_deny_warning);
        String buttonText = res.getString(R.string.ap_deny_button);

        // Only when no rationale should be shown and the permission is still
        // missing, point the user to the system settings.
        if(!shouldShowPermissionRationales() && !hasPermissions()){

            showPermissionsDialog(title, message, buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSystemSettings();
                }
            });
        }
    }

    /**
     * Returns true only for PERMISSIONS_REQUEST_CODE on API 23 or later with every grant result
     * granted; an empty grantResults array also counts as granted. Any denial opens the settings
     * dialog and returns false.
     */
    public boolean handleOnRequestPermissionResult(int requestCode, int[] grantResults){
        boolean permissionsGranted = false;
        switch (requestCode) {

            case PERMISSIONS_REQUEST_CODE: {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    boolean allPermissionsAllowed = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            allPermissionsAllowed = false;
                    }
                    // If either permissions were rejected ask again
                    if (!allPermissionsAllowed) {
                        requestStandardPermissionsDialog();
                    }
                    else{
                        // Else permission granted
                        permissionsGranted=true;
                    }
                }
                break;
            }
        }
        return permissionsGranted;
    }
}
