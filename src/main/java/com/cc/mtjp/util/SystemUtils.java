package com.cc.mtjp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemUtils {
	public static ArrayList<String> getRunningAppProcesses(Context context){
		ArrayList<String> procList = null;
		
		if(context == null){
			return null;
		}
		
		ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE); // 获得运行期进程的信息
		if(am == null){
			return null;
		}
		
		List<ActivityManager.RunningAppProcessInfo> rapiList = am
                .getRunningAppProcesses();
		if(rapiList == null || rapiList.size() == 0){
			return null;
		}
		
		procList = new ArrayList<String>();
        for (ActivityManager.RunningAppProcessInfo rapi : rapiList) {
        	procList.add(rapi.processName);// 取得正在运行着的进程
        }
        
        return procList;
	}
	
	public static boolean isRunningByProcName (String procName,Context context){
		boolean ret = false;
		ArrayList<String> procList;
		
		procList = getRunningAppProcesses(context);
		if((procList == null) || (procList.size() == 0)){
			return false;
		}else{
			ret = procList.contains(procName);
		}
		return ret;
	}
	
	/**
	 * @param packageName 要判断应用的包名
	 * @param context 上下文
	 * @return boolean 是否安装
	 */
	public static boolean isInstalledApp(String packageName,Context context){  

        boolean flag = false;  
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if(packages !=null &&packages.size()!=0){
	        for(PackageInfo pack : packages){  
	            if(pack.packageName.equals(packageName)){  
	                flag = true;  
	                break;  
	            }  
	        }
        }

        return flag;  
    }  
}
