/*
 * Runs one tool action named by the launching intent's "action", "options" and "CallBackID"
 * extras, and reports the result to the JavaScript callback on ExtTools.g_IWebview. Every reply is
 * a three-element JSONArray of code (0 success, 1 error), message and data, and the activity
 * finishes after it. The only action, "RequestBasePermission", checks READ_PHONE_STATE and answers
 * at once if it is held. Otherwise EasyPermissions asks the user, and the result flows through
 * onRequestPermissionsResult into onPermissionsGranted or onPermissionsDenied. Those callbacks
 * reply using the CallBackID that onCreate stored.
 */
package real.slots.api.tools;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.JSUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implementing PermissionCallbacks lets EasyPermissions deliver request results to
 * onPermissionsGranted and onPermissionsDenied.
 */
public class ToolsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    public final static String TAG = "=Tools=";
    public final static int RC_REQUEST_BASE_PERMISSION = 100;
    /**
     * These are the permissions that are checked and requested, and the list reported in the
     * immediate success reply.
     */
    public final static String[] appBasePermissions = {Manifest.permission.READ_PHONE_STATE};
	
    private static String mActionTypeString = "";
	/**
	 * Set in onCreate before any action runs, and read by every later reply, including the
	 * permission callbacks.
	 */
	private String CallBackID = null;
    private JSONObject mOptions = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Intent intent = getIntent();
        mActionTypeString=intent.getStringExtra("action");
        // A missing or empty action ends the activity before the options are read.
        if (mActionTypeString == null || mActionTypeString.isEmpty()){
            Log.e("Action Error","Tools Action isNull!");
            JSONArray array = new JSONArray();
            array.put(1);
            array.put("Tools Action isNull!");
            array.put(null);
            // The CallBackID field is not set yet on this path, so the id is read directly from
            // the intent.
            JSUtil.execCallback(ExtTools.g_IWebview, intent.getStringExtra("CallBackID"), array, JSUtil.ERROR, false);

            finish();
            return;
        }
        this.mOptions=null;
        String sOptions=intent.getStringExtra("options");
        Log.w(TAG,"Tools Options:"+sOptions);
        // If the options fail to parse, mOptions is left null and the action still runs.
        if (sOptions!=null&&sOptions!=""){
            try {
                this.mOptions=new JSONObject(sOptions);
            } catch (Exception e) {
                this.mOptions=null;
            }
        }
        CallBackID=intent.getStringExtra("CallBackID");
        // This check comes after the options are parsed and before dispatch, so no action runs
        // without a callback id.
        if (CallBackID == null || CallBackID.isEmpty()){
            Log.e("Tools SDK Error","Tools CallBackID isNull ");
            JSONArray array = new JSONArray();
            array.put(1);
            array.put("Tools CallBackID isNull");
            array.put(null);
            JSUtil.execCallback(ExtTools.g_IWebview, CallBackID, array, JSUtil.ERROR, false);
            finish();
            return;
        }
		// The match is exact and case-sensitive; any other value gets an error reply.
		if (mActionTypeString.equals("RequestBasePermission")) {
            RequestBasePermission();
        }else {
            Log.e("Action Error","Tools Action["+mActionTypeString+"] Not Register!.");
            JSONArray array = new JSONArray();
            array.put(1);
            array.put("Tools Action["+mActionTypeString+"] Not Register!.");
            array.put(null);
            JSUtil.execCallback(ExtTools.g_IWebview, CallBackID, array, JSUtil.ERROR, false);
            finish();
        }
    }

    @AfterPermissionGranted(RC_REQUEST_BASE_PERMISSION)
    public void RequestBasePermission() {
        // After a grant in the dialog, onPermissionsGranted has already answered and finished.
        if (isFinishing()) {
            return;
        }
        if (EasyPermissions.hasPermissions(this, appBasePermissions)) {
            Log.w(TAG,"BasePermission succeed!");
            JSONArray array = new JSONArray();
            JSONObject data = new JSONObject();
            try {
                // JSONArray builds from the String[] here; if that throws, the reply is still sent
                // without the "permissions" key.
                data.putOpt("permissions",new JSONArray(appBasePermissions));
            } catch (Exception jse) {
                Log.e("JSONException", "ERROR Message:"+jse.toString());
            }
            array.put(0);
            array.put("Tools RequestBasePermission PermissionsGranted!");
            array.put(data);
            JSUtil.execCallback(ExtTools.g_IWebview, CallBackID, array, JSUtil.OK, false);
            finish();
        } else {
            // Ask for the missing permissions; the result comes back through the callbacks
            Log.w(TAG,"BasePermission request!");
            // The second argument is the rationale text EasyPermissions may show before the system
            // dialog.
            EasyPermissions.requestPermissions(this, "\u8bf7\u6388\u6743\u6211\u4eec\u8bfb\u53d6\u60a8\u7684\u624b\u673aID\u4fe1\u606f", RC_REQUEST_BASE_PERMISSION, appBasePermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing the result on makes EasyPermissions call the grant or deny callback and the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG,"onPermissionsGranted:" + requestCode + ":" + perms.size());
        for (String per : perms) {
            Log.i(TAG,"APP Permissions Granted:" + per);
        }
        // DeviceInfo.updateIMEI is called on both the grant and the deny paths before the reply is
        // built.
        DeviceInfo.updateIMEI();
        Log.i(TAG,"APP Permissions Granted: getUpdateIMSI :" + DeviceInfo.getUpdateIMSI());

        JSONArray array = new JSONArray();
        JSONObject data = new JSONObject();
        try {
            // This reports the perms list passed in for this request, not the fixed
            // appBasePermissions list used in the immediate reply.
            data.putOpt("permissions", new JSONArray(perms));
        } catch (Exception jse) {
            Log.e(TAG,"JSONException ERROR Message:" + jse.toString());
        }
        array.put(0);
        array.put("Tools RequestBasePermission PermissionsGranted!");
        array.put(data);
        JSUtil.execCallback(ExtTools.g_IWebview, CallBackID, array, JSUtil.OK, false);
        finish();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG,"onPermissionsDenied:" + requestCode + ":" + perms.size());
        for (String per : perms) {
            Log.i("APP Permissions Denied:", per);
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Permanently denied: send the user to the app settings
            new AppSettingsDialog.Builder(this).build().show();
        }

        DeviceInfo.updateIMEI();
        Log.i("APP Permissions Denied:", "getUpdateIMSI :" + DeviceInfo.getUpdateIMSI());

        JSONArray array = new JSONArray();
        // The error reply carries code 1 and null data.
        array.put(1);
        array.put("Tools RequestBasePermission PermissionsDenied!.");
        array.put(null);
        JSUtil.execCallback(ExtTools.g_IWebview, CallBackID, array, JSUtil.ERROR, false);
        finish();
    }
}
