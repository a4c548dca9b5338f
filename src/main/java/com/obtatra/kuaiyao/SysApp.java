/*
 * Application subclass that exposes itself through the static getMe, so any component can reach
 * the shared config, the logged-in user, the lock list and the Bluetooth LE service. onCreate
 * creates the config and an empty UserInfo. The first OpenBLEHandle call binds the service, and
 * later calls only pass a new handler to it.
 */
package com.obtatra.kuaiyao;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.obtatra.kuaiyao.bluetooth.BLEHandleService;
import com.obtatra.kuaiyao.data.AppConfig;
import com.obtatra.kuaiyao.data.LockObj;
import com.obtatra.kuaiyao.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SysApp extends Application{

	/**
	 * Set in onCreate; Android creates the Application before any activity, so activities such as
	 * LoginActivity can call getMe.
	 */
	private static SysApp mMe;
	private static final String TAG = "SysApp";
	private AppConfig mConfig;
	private UserInfo mUser;
	private List<LockObj> mLockObjs = new ArrayList<LockObj>();
	public BLEHandleService mBLEHandleService;
	
	@Override
	public void onCreate() {
		mMe = this;
		mConfig = new AppConfig(mMe);
		mUser = new UserInfo();
		super.onCreate();
		
	}
	
    public void onTerminate() {
        super.onTerminate();
    }
	
	public static SysApp getMe(){return mMe;}
	public AppConfig getConfig(){
		return mConfig;		
	}
	
	public  UserInfo getUserInfo(){return mUser;}
	
	public void setUser(UserInfo mUser) {
		this.mUser = mUser;
	}
	public List<LockObj> getLockObjs(){return mLockObjs;}
//蓝牙模块
	public void OpenBLEHandle(final Handler handler,boolean if_main){
		 // Once bound, later calls only hand over the handler. BIND_AUTO_CREATE creates the service
		 // if it is not running.
		 if (mBLEHandleService != null) {
			 mBLEHandleService.sethandler(handler, if_main);
			 return;
		 }
		 // bindService is asynchronous: mBLEHandleService stays null and the handler is not
		 // attached until onServiceConnected runs, so GetBLEHandle can return null right after the
		 // first call.
		 Intent intent=new Intent(this,BLEHandleService.class);
		 bindService(intent, new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBLEHandleService = ((BLEHandleService.LocalBinder) service).getService();
				mBLEHandleService.sethandler(handler,if_main);
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBLEHandleService = null;
			}
		}, Context.BIND_AUTO_CREATE);
	}
	
	public BLEHandleService GetBLEHandle() {
		return mBLEHandleService;
	}
	/**
	 * Replaces the list with a new one, so a reference obtained earlier from getLockObjs still
	 * points to the old, now cleared list.
	 */
	public void LockObjempty(){
		mLockObjs.clear();
		mLockObjs = new ArrayList<LockObj>();
	}

}
