/*
 * Gives native callers small Android services through one object whose methods all reach the
 * current activity via getContext. These services are reading the app's own signing certificates,
 * the elapsed time since boot, a reflective reference-table dump, opening a full-screen ad, and
 * checking for or launching other installed packages. The certificate methods work as a set: a
 * count call, then per-index length and byte calls. Each of these calls reads the signature list
 * again from the package manager rather than caching it.
 */
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.lang.reflect.Method;

class AndroidUtils
{
    public Context getContext() {
        return LoaderAPI.getActivity();
    }
    /**
     * Returns the signatures the package manager records for this app, or an empty array if the
     * package can't be found, so callers then see a count of 0 instead of an exception.
     */
    private Signature[] getSignatures() {
        try {
            Context context = getContext();
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo.signatures;
            
        }catch(PackageManager.NameNotFoundException e) {

        }
        return new Signature[0];
        
    }

    public long AndroidUtilsElapsedRealTime(){
        return SystemClock.elapsedRealtime();
    }

    public int AndroidCertificateGetCount() {
        
        Context context = getContext();
        
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The full wake lock is held only around the signature lookup and is released before the
        // count is returned.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Wake Tag");
        wakeLock.acquire();
        
        Signature[] signatures = getSignatures();
        wakeLock.release();
        return signatures.length;
    }
    
    /**
     * cert indexes the array from getSignatures, so it must lie between 0 and the count minus 1;
     * any other value throws ArrayIndexOutOfBoundsException.
     */
    public int AndroidCertificateGetLength(int cert) {
        Signature[] signatures = getSignatures();
        byte[] bytes = signatures[cert].toByteArray();
        return bytes.length;
    }
    
    /**
     * buffer must be at least as long as AndroidCertificateGetLength reports for the same index,
     * because every byte of the signature is copied; the return value is the number of bytes
     * written.
     */
    public int AndroidCertificateGetBytes(int cert, byte[] buffer) {
        Signature[] signatures = getSignatures();
        byte[] bytes = signatures[cert].toByteArray();
        for (int i=0; i<bytes.length; ++i)
        {
            buffer[i] = bytes[i];
        }
        return bytes.length;
    }
    
    public void AndroidUtilsDumpReferenceTables() {
        try {
            // Found by reflection so that any failure, including the method being absent, is
            // caught and printed instead of reaching the caller.
            Method method = Debug.class.getMethod("dumpReferenceTables");
            method.invoke(null);
            
        }
        catch (Throwable e) {
            e.printStackTrace();
        }  
    }
    
    public void AndroidUtilsOpenFullscreenAd(String URL)
    {
        Log.d("AndroidUtilsOpenFullscreenAd",URL);
        FullScreenAd.showOnMain(LoaderAPI.getActivity(),URL);
    }

    public int AndroidUtilsIsAppInstalled(String app)
    {
        // Gives 1 for an installed package and 0 otherwise, using the null that getPackageInfo
        // returns for unknown names.
        return getPackageInfo(app, 0) != null ? 1 : 0;
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
    {
        PackageInfo result = null;
        try
        {
            result = getContext().getPackageManager().getPackageInfo(packageName, flags);
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
        return result;
    }

    public void AndroidUtilsOpenInstalledApp(String appName)
    {
        Context context = getContext();
        // A package with no launchable activity yields no intent, and the call then does nothing.
        Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(appName);
        if (LaunchIntent != null)
            context.startActivity(LaunchIntent);
    }
}
