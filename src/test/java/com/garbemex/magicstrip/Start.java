/*
 * Builds MainActivity under Robolectric only after faking the Bluetooth LE feature, an enabled
 * default adapter and read-storage permission, so all three are in place when setup runs the
 * activity's create, start and resume. It then sends two calls with no arguments, each by channel
 * name and method. Each reply goes to a Result from print, which writes it to standard output.
 */
package com.garbemex.magicstrip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric creates, starts and resumes MainActivity with Bluetooth on, and the
 * Dart side's first two calls are sent through the Flutter stand-in. Run by the README's start
 * command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The test asserts nothing, so its only output is what these Results print, if the calls
        // are answered.
        activity.getFlutterView().send("com.garbemex.ble/blemanager", "getBleState", null, print("getBleState"));
        activity.getFlutterView().send("com.garbemex.music/songmanager", "getSongs", null, print("getSongs"));
    }

    /**
     * Each line is labelled with the method name, so a successful getBleState prints as
     * "getBleState -> " followed by the result. errorDetails is never printed.
     */
    private static MethodChannel.Result print(final String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        };
    }
}
