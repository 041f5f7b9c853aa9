/*
 * Device queries for a Unity plugin, using UnityPlayer.currentActivity as the context for package
 * lookups. The queries cover the package name, a su and superuser-app check, the free bytes on a
 * path's file system, and the bytes sent and received under the app's uid. The methods share no
 * fields, so they can be called in any order once a Unity activity exists.
 */
package com.telvirex.sugorokuandroidplugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class Utils {

    public String GetPackageName(){
        //パッケージ名を取得
        Activity u_activity = UnityPlayer.currentActivity;
        // UnityPlayer.currentActivity must be non-null here, or this throws.
        return u_activity.getApplicationContext().getPackageName();
    }

    public boolean CheckDeviceStatus(){

        //ルート化の確認
        boolean isRooting = true;
        try{
            // If exec throws, isRooting stays true. If it succeeds, the process is destroyed at
            // once and the flag is cleared. The method returns true only when su cannot be run and
            // neither of the two packages is installed.
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            isRooting = false;
            Log.i("Utils","get su.");
        }catch(IOException ex){}
        catch(Exception ex){}

        if(isRooting){
            try{
                Activity u_activity = UnityPlayer.currentActivity;
                // The second package is looked up only when the first lookup throws
                // NameNotFoundException.
                u_activity.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
                isRooting = false;
                Log.i("Utils","SuperUser exist.");
            }catch(PackageManager.NameNotFoundException ex){
                try{
                    Activity u_activity = UnityPlayer.currentActivity;
                    u_activity.getPackageManager().getApplicationInfo("eu.chainfire.supersu", 0);
                    isRooting = false;
                    Log.i("Utils","Supersu exist.");

                }catch(PackageManager.NameNotFoundException ex2){
                }
            }
        }

        return isRooting;
    }

    public long GetStrageFreeSpaceSize(String filePath){
        long freeStrage = 0;

        // A null or empty path returns 0 instead of being handed to StatFs.
        if(filePath==null || filePath.equals("")){
            return freeStrage;
        }

        StatFs stat = new StatFs(filePath);
        long freeBlock = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();

        // The int block count and size are widened to long before multiplying, so 1,000,000 blocks
        // × 4096 bytes gives 4,096,000,000 without int overflow.
        freeStrage = (freeBlock * blockSize);

        return freeStrage;
    }

    public long GetAppTrafficSize(){

        long result = 0;

        try {
            final String packageName = GetPackageName();
            Activity u_activity = UnityPlayer.currentActivity;
            PackageManager pm = u_activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

            Log.i("Utils","appInfo:"+appInfo.packageName+" / "+appInfo.uid);

            // TrafficStats reports UNSUPPORTED (-1) per counter on devices without uid statistics,
            // so the sum can be negative. Any exception in this block leaves the result at 0.
            long receivedByteSize = TrafficStats.getUidRxBytes(appInfo.uid);
            long transmittedByteSize = TrafficStats.getUidTxBytes(appInfo.uid);
            result = transmittedByteSize + receivedByteSize;

        } catch (PackageManager.NameNotFoundException e) {
        }
        catch(Exception e){
        }

        return result;


    }


}
