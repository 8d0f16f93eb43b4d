package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers which packages are installed on the device, and since when.
 */
public final class PackageInspector {

    private final Context context;

    public PackageInspector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public interface PackageNamesCallback {
        void onPackagesFiltered(List<String> installedNames);
    }

    /** True if the package is installed. */
    public final boolean hasEntry(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    /** The package's first install time in System millis, or 0 if it is not installed. */
    public final long getFirstInstallTime(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info != null ? info.firstInstallTime : 0;
    }

    /** Passes the installed ones of the given packages to the callback, on the background thread. */
    public final void filterInstalledPackages(final List<String> packageNames, final PackageNamesCallback callback) {
        BackgroundExecutor.postToBackground(new SafeRunnable() {
            @Override
            public void safeRun() {
                List<String> installed = new ArrayList<String>();
                for (String name : packageNames) {
                    if (hasEntry(name)) {
                        installed.add(name);
                    }
                }
                callback.onPackagesFiltered(installed);
            }
        });
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
