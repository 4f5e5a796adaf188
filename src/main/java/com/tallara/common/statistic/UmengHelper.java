/*
 * Wraps the Umeng analytics SDK. Most methods first ask the GDPR manager and do nothing when the
 * user is in the EEA or the location is unknown. init sets up the SDK with a channel and manual
 * page tracking and has to come before the other calls. initGameAgent switches lifecycle reporting
 * from MobclickAgent to UMGameAgent through the shared useGameAgent flag. Event methods map the
 * helper's count, value and parameter styles onto MobclickAgent calls, and repeated-count
 * reporting is pushed to the app thread pool.
 */
package com.tallara.common.statistic;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pdragon.common.UserApp;
import com.pdragon.common.managers.DBTClient;
import com.pdragon.common.managers.GDPRManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class UmengHelper {
	
	/**
	 * Set only by initGameAgent and never reset; once true, onResume and onPause report through
	 * UMGameAgent instead of MobclickAgent.
	 */
	public static boolean useGameAgent = false;
	
	public static boolean isGdprRestricted() {
		return DBTClient.getManager(GDPRManager.class).locationInEeaOrUnknown();
	}

	public static void init(final Context context, ExecutorService threadPool) {
		if(isGdprRestricted()) {
			log("欧盟地区，用户拒接GDPR协议，不初始化友盟");
			return;
		}

		// The channel the SDK reads for the app is used when present; otherwise the app's
		// configured channel is taken. The result is written back so the SDK and the init call
		// agree.
		String channel = UMUtils.getChannel(context.getApplicationContext());
		if (TextUtils.isEmpty(channel))
			channel = UserApp.curApp().getUmengChannel();
		UMUtils.setChannel(context.getApplicationContext(),channel);
		// Encryption of reported data is off whenever the app shows logs, and on otherwise.
		UMConfigure.setEncryptEnabled(!UserApp.isShowLog());
		UMConfigure.init(context.getApplicationContext(), null, channel, UMConfigure.DEVICE_TYPE_PHONE, null);

		// In manual page mode, pages are tracked only through onPageStart/onPageEnd, which are
		// expected in matching pairs with the same name.
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);

		log("初始化友盟,Appid：" + UserApp.curApp().getUmengAppKey() + ",channel:" + channel);
	}
	
	public static void initGameAgent(final Activity activity) {
		if(isGdprRestricted()) {
			return;
		}

		UMGameAgent.init(activity);

		useGameAgent = true;
	}
	
	public static void checkDebugMode(boolean debugMode) {
		if(isGdprRestricted()) {
			return;
		}
	}
	
	/**
     * 设置Session续接的时间间隔
     * 
     * @param time 时间间隔,以毫秒为单位
     */
	public static void setSessionContinueMillis(long time){
		if(isGdprRestricted()) {
			return;
		}
		
		MobclickAgent.setSessionContinueMillis(time);
	}
	
	/**
	 * 开启或关闭友盟日志输出
	 * 
	 * @param enabled 是否输出日志
	 */
    public static void setLogEnabled(boolean enabled) {
		if(isGdprRestricted()) {
			return;
		}
		
		UMConfigure.setLogEnabled(enabled);
	}

	public static void onResume(Activity activity) {
		if(isGdprRestricted()) {
			return;
		}
		
		// onPause reads the same flag, so a resume and its pause go to the same agent unless
		// initGameAgent runs between them.
		if (useGameAgent) {
			UMGameAgent.onResume(activity);
		}
		else {
			MobclickAgent.onResume(activity);
		}
		log((activity != null ? activity.getClass().getSimpleName() : "") + "onResume");
	}
	
	public static void onPause(Activity activity) {
		if(isGdprRestricted()) {
			return;
		}
		
		if (useGameAgent) {
			UMGameAgent.onPause(activity);
		}
		else {
			MobclickAgent.onPause(activity);
		}
		log((activity != null ? activity.getClass().getSimpleName() : "") + "onPause");
	}
	
	public static void onAppStart(Context context) {
	}
	
	public static void onAppStop(Context context) {
	}
	
	public static void onPageStart(String pageName) {
		if(isGdprRestricted()) {
			return;
		}
		
		MobclickAgent.onPageStart(pageName);
	} 
	
	public static void onPageEnd(String pageName) {
		if(isGdprRestricted()) {
			return;
		}
		
		MobclickAgent.onPageEnd(pageName);
	}
	
	public static void startLevel(String level) {
		if(isGdprRestricted()) {
			return;
		}
		
		// Level calls go to UMGameAgent whether or not initGameAgent has set useGameAgent.
		UMGameAgent.startLevel(level);
	}
	
	public static void failLevel(String level) {
		if(isGdprRestricted()) {
			return;
		}
		
		UMGameAgent.failLevel(level);
	}
	
	public static void finishLevel(String level) {
		if(isGdprRestricted()) {
			return;
		}
		
		UMGameAgent.finishLevel(level);
	}

	/**
	 * 玩家使用虚拟币购买道具时，调用此方法
	 * @param item 道具的名称。
	 * @param number 道具的购买数量。
	 * @param price 道具的单价（以虚拟币单位进行计算）。
	 */
	public static void buy(String item, int number, double price) {
		if(isGdprRestricted()) {
			return;
		}
		
		UMGameAgent.buy(item, number, price);
	}
	

	/**
	 * 
	 * @param eventId 自定义事件id/英文
	 */
	public static void onEvent(Context context, String eventId) {
		if(isGdprRestricted()) {
			return;
		}
		
    	log("onEvent=" + eventId);
    	
    	MobclickAgent.onEvent(context, eventId);
    }
	
	/**
	 * 
	 * @param eventId 自定义事件id/英文
	 * @param label 与eventId相关的具体值
	 */
	public static void onEventWithLabel(Context context, String eventId, String label) {
		if(isGdprRestricted()) {
			return;
		}
		
    	log("onEvent=" + eventId + "," + label);
    	MobclickAgent.onEvent(context, eventId, label);
    }

	public static void onEventWithParams(final Context context, final String eventId, HashMap<String, Object> kvs) {
		if(isGdprRestricted()) {
			return;
		}

		// Boolean values are replaced with the strings "true" and "false" in the caller's own map,
		// so the caller sees the change. A null map is passed on as it is.
		if (kvs != null) {
			convertBooleanValues(kvs);
		}
		MobclickAgent.onEventObject(context, eventId, kvs);

		log("onEvent=" + eventId + (kvs != null ? ",param" + kvs.toString() : ""));
		}

	/**
	 * Only existing keys get new values, so the key set does not change during the loop; the same
	 * map it was given is returned.
	 */
	private static HashMap<String, Object> convertBooleanValues(HashMap<String, Object> kvs) {
		for (String key : kvs.keySet()) {
			Object value = kvs.get(key);
			if (value instanceof Boolean) {
				kvs.put(key, (Boolean) value ? "true" : "false");
			}
		}
    	return kvs;
	}
	
	/**
	 * 在线程池中按次数重复上报事件
	 * @param eventId 自定义事件id/英文
	 * @param count 上报次数
     */
    public static void onEventDuration(final Context context, final String eventId, final int count) {
		if(isGdprRestricted()) {
			return;
		}
		
    	// The events are sent later on the app thread pool, so this method returns and logs before
    	// they go out; a count of 0 or less sends nothing.
    	UserApp.curApp().getThreadPool().execute(new Runnable() {
			public void run() {
		    	for (int i = 0; i < count; i++) {
		    		MobclickAgent.onEvent(context, eventId);
		    	}
			}
		});
    	log("onEventDuration=" + eventId + ", count:" + count);
    }
	
    /**
     * 在线程池中按次数重复上报带标签的事件
     * @param eventId 自定义事件id/英文
     * @param label 与eventId相关的具体值
     * @param count 上报次数
     */
    public static void onEventLabelDuration(final Context context, final String eventId, final String label, final int count) {
		if(isGdprRestricted()) {
			return;
		}
		
    	UserApp.curApp().getThreadPool().execute(new Runnable() {
			public void run() {
		    	for (int i = 0; i < count; i++) {
		    		MobclickAgent.onEvent(context, eventId, label);
		    	}
			}
		});
    	log("onEventDuration=" + eventId + "," + label + ", count:" + count);
    }
	
    /**
     * 计算型数值统计
     */
    public static void onEventValue(Context context, String eventId, int value) {
		if(isGdprRestricted()) {
			return;
		}
		
        // The value is attached to an event whose only attribute is event_id, set to the id
        // itself; onEventLabelValue adds the label as a second attribute.
        Map<String, String> map = new HashMap<String, String>();
        map.put("event_id", eventId);

        MobclickAgent.onEventValue(context, eventId, map, value);
            
        log("onEventDuration=" + eventId + ", time:" + value);
    }
    
    /**
     * 计算型数值统计
     * @param label 与eventId相关的具体值
     */
    public static void onEventLabelValue(Context context, String eventId, String label, int value) {
		if(isGdprRestricted()) {
			return;
		}
		
        Map<String, String> map = new HashMap<String, String>();
        map.put("event_id", eventId);
        map.put("label", label);

        MobclickAgent.onEventValue(context, eventId, map, value);
            
        log("onEventDuration=" + eventId + "," + label + ", time:" + value);
    }
    
    public static void onEventValueMap(Context context, String eventId, HashMap<String, String> params, int value) {
		if(isGdprRestricted()) {
			return;
		}
		
        // params goes to the SDK as given, with no attributes added.
        MobclickAgent.onEventValue(context, eventId, params, value);
    }
    
    /**
     * 错误上报
     */
   public static void reportError(Context context, String error) {
		if(isGdprRestricted()) {
			return;
		}
		
	   MobclickAgent.reportError(context, error);
   }
   
   public static void onKillProcess(Context context) {
	   // Unlike the event methods, this call runs without the GDPR check.
	   MobclickAgent.onKillProcess(context);
   }
	
	
	private static void log(String log) {
		UserApp.LogD("MobclickAgent", log);
	}
}
