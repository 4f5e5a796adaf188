/*
 * Fans each analytics call out to several reporting backends: the two Volley-based reporters,
 * Firebase through the client manager, the Umeng wrapper, and the session, third-party, duration,
 * retention and new-event statistics classes. init2 must run first, from the Application, because
 * it ties the reporters to the shared Volley request queue and thread pool. The activity lifecycle
 * and foreground/background hooks then keep sessions in step. The onNewEvent family picks backends
 * by platform number through containsPlatform, while the older onEvent methods always go to a
 * fixed set. Ad clicks also feed a persisted per-type click counter that reports a level when the
 * count reaches a threshold.
 */
package com.tallara.common.statistic;

import android.app.Activity;
import android.content.Context;

import com.android.volley.VolleySingleton;
import com.google.gson.Gson;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.ConfigHelper;
import com.pdragon.common.UserApp;
import com.pdragon.common.managers.DBTClient;
import com.pdragon.common.managers.FirebaseManager;
import com.pdragon.common.statistic.StatisticReporter;
import com.pdragon.common.statistic2.OrderedStatisticReporter;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class StatisticHelper {
	
	protected static void log(String log) {
		UserApp.LogD("DBT-StatisticHelper", log);
	}
	
	public static void init2(Context context, ExecutorService threadPool) {
		log("统计SDK初始化(Application)");
		
		// Both reporters share the app-wide Volley request queue and the caller's thread pool; the
		// getInstance() calls in onEnterBackground rely on this init having run.
		StatisticReporter.init(context, VolleySingleton.getInstance(context).getRequestQueue(), threadPool);
		OrderedStatisticReporter.init(context, VolleySingleton.getInstance(context).getRequestQueue(), threadPool);
		
		UmengHelper.init(context, threadPool);
		DBTClient.getManager(FirebaseManager.class).init(context);
		
		// One config flag, read once here, decides whether third-party and session statistics
		// delay their reports; it defaults to false.
		boolean delayReportStatistic = ConfigHelper.getBoolean("delayReportStatistic", false);
		ThirdPartyStatistics.init(UserApp.curApp(), delayReportStatistic);
		SessionStatistics.init(UserApp.curApp(), delayReportStatistic);
		NewEventStatistics.init(UserApp.curApp());
		new StatisticsInitializer().init(context);
	}
	
	/**
	 * 初始化游戏统计，在游戏启动的Activity中调用
	 * @param activity
	 */
	public static void initGameActivity(Activity activity) {
		log("统计SDK初始化(GameAct)");
		UmengHelper.initGameAgent(activity);
	}

	/**
	 * 设置Debug模式，开启友盟日志
	 */
	public static void setDebugMode(final boolean isDebugMode) {
		log("设置Debug模式:" + isDebugMode);
				
		UmengHelper.setLogEnabled(isDebugMode);
	}
	
	public static void onResume(Activity activity) {
		log("统计SDK-onResume");
		
		UmengHelper.onResume(activity);
		SessionStatistics.onResume(activity);
	}
	
	public static void onPause(Activity activity) {
		log("统计SDK-onPause");
				
		UmengHelper.onPause(activity);
		SessionStatistics.onPause(activity);
	}
	
	public static void onEnterBackground(Context context) {
		log("统计SDK进入后台");
                
        StatisticReporter.getInstance().onEnterBackground();
        OrderedStatisticReporter.getInstance().onEnterBackground();
		UmengHelper.onAppStart(context);
		
		// Background and foreground are each reported twice: once to all platforms through
		// onNewEvent with 0, and once through the labelled event path under the "app" id.
		onNewEvent("app_background", 0);
		onEventWithLabel(context, "app", "app_background");
	}
	
	public static void onEnterForeground(Context context) {
		log("统计SDK进入前台");
        
		// Retention is reported again on each return to the foreground only when this config
		// switch is on; it defaults to off.
		if (ConfigHelper.getBoolean("onAppEnterForegroundReportDayStart", false)) {
			onRetentionReport(UserApp.curApp());
		}
		UmengHelper.onAppStop(context);
		
		onNewEvent("app_foreground", 0);
		onEventWithLabel(context, "app", "app_foreground");
	}

    public static void onEvent2(Context context, String eventName) {

		log("统计SDK-事件统计：" + eventName + "");
		
		StatisticReporter.onEvent(eventName);

		DBTClient.getManager(FirebaseManager.class).onEvent(eventName);
		UmengHelper.onEvent(context, eventName);
    }

	/**
	 * 事件统计
	 * @param pageName 事件ID
	 */
	public static void onEventWithLabel(Context context, String pageName, String label) {
		log("统计SDK-事件统计：" + pageName + ",label:" + label);
		
		StatisticReporter.onEventWithLabel(pageName, label);
        
		DBTClient.getManager(FirebaseManager.class).onEvent(pageName, label);
		UmengHelper.onEventWithLabel(context, pageName, label);
	}

	public static void onEventWithParams(Context context, String pageName, HashMap<String, Object> kvs) {
		log("统计SDK-事件统计：" + pageName + ",param:" + kvs);
		
		DBTClient.getManager(FirebaseManager.class).onEventMap(pageName, kvs);
		
		// Order matters here: when the GDPR check lets the Umeng call through, it rewrites Boolean
		// values in kvs to strings, so the JSON built below carries "true"/"false" strings rather
		// than booleans.
		UmengHelper.onEventWithParams(context, pageName, kvs);

        Gson gson = new Gson();
        // Firebase and Umeng take a null map; the JSON reporter is skipped for it.
        if (kvs != null) {
            NewEventStatistics.onEventJson(pageName, gson.toJson(kvs));
        }
	}

	/**
     * 通用事件统计，按指定平台上报
     * @param eventName 事件名
     * @param platforms 上报平台，只传0表示全部平台
     */
	public static void onNewEvent(String eventName, int... platforms) {
		log("统计SDK-新统计：" + eventName);
		// Platform numbers map to backends: 1 is new-event statistics, 3 is third-party, 4 is
		// Firebase and 2 is Umeng. Passing only 0 selects all four, and passing no numbers selects
		// none.
		if(containsPlatform(1, platforms)) {
			NewEventStatistics.onEvent(eventName);
		}

		if(containsPlatform(3, platforms)) {
			ThirdPartyStatistics.onEvent(eventName);
		}

		if(containsPlatform(4, platforms)) {
			DBTClient.getManager(FirebaseManager.class).onEvent(eventName);
		}

		if(containsPlatform(2, platforms)) {
			UmengHelper.onEvent(UserApp.curApp(), eventName);
		}
	}

	/**
	 *
	 * @param properties JSon格式的properties
	 */
	public static void onNewEventJson(String eventName, String properties, int... platforms) {
		try {
			Gson gson = new Gson();
			// Gson fills a raw HashMap, so JSON numbers arrive as Double (for example {"n":3}
			// gives 3.0) and nested objects arrive as maps. A null or empty string yields null,
			// which onNewEventWithParams sends as a plain event. Parse errors are printed and the
			// event is dropped.
			HashMap<String, Object> hashMap = gson.fromJson(properties, HashMap.class);
			onNewEventWithParams(eventName, hashMap, platforms);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
     * 带参数的通用事件统计，参数为空时按无参事件上报
     * @param eventName 事件名
	 * @param properties 事件参数
     */
    public static void onNewEventWithParams(String eventName, HashMap<String, Object> properties, int... platforms){

		// The fallback keeps the same platform list, so the event without properties still reaches
		// the same backends.
		if(properties == null || properties.isEmpty()){
			log("统计SDK-新统计参数为空，执行onNewEvent(eventId, platforms)函数");
			onNewEvent(eventName, platforms);
			return;
		}

		log("统计SDK-新统计：" + eventName + ", properties:" + properties.toString());

		if(containsPlatform(1, platforms)) {
			Gson gson = new Gson();
			NewEventStatistics.onEventJson(eventName, gson.toJson(properties));
		}
		if(containsPlatform(3, platforms)) {
			ThirdPartyStatistics.onEventWithParams(eventName, properties);
		}
		if(containsPlatform(4, platforms)) {
			DBTClient.getManager(FirebaseManager.class).onEventMap(eventName, properties);
		}
        if(containsPlatform(2, platforms)) {
			UmengHelper.onEventWithParams(UserApp.curApp(), eventName, properties);
        }
    }
    
    /**
     * 0 acts as "all" only when it is the sole entry: (2, 0) is true, but (2, 0, 1) is false,
     * because 0 is then just a number and 2 is absent. A null or empty array selects nothing.
     */
    public static boolean containsPlatform(int platform, int... platforms) {
    	if (platforms == null) {
    		return false;
    	}
    	
    	if (platforms.length == 1 && platforms[0] == 0) { // All platforms
    		return true;
    	}
    	
    	for (int p : platforms) {
    		if (platform == p) {
    			return true;
    		}
    	}
    	
    	return false;
    }
	
	/**
	 * 数量型统计事件
	 * @param pageName 事件ID
	 * @param n 数值
	 */
	public static void onEventCount(Context context, String pageName, int n) {
		log("统计SDK-事件统计：" + pageName + ",n:" + n);
		
		StatisticReporter.onEventCount(pageName, n);
        
		DBTClient.getManager(FirebaseManager.class).onEvent(pageName, n);
		// Umeng gets no count value here: onEventDuration sends the plain event n times on the app
		// thread pool, so n = 5 yields five events.
		UmengHelper.onEventDuration(context, pageName, n);
	}
	
	/**
	 * 数量型统计事件
	 * @param pageName 事件ID
	 * @param label 标签
	 * @param n 数字
	 */
	public static void onEventLabelCount(Context context, String pageName, String label, int n) {
		log("统计SDK-事件统计：" + pageName + ",label:" + label + ",n:" + n);
		
		StatisticReporter.onEventLabelCount(pageName, label, n);
                
		DBTClient.getManager(FirebaseManager.class).onEvent(pageName, label, n);
		UmengHelper.onEventLabelDuration(context, pageName, label, n);
	}
	
	/**
	 * 时长统计
	 * @param pageName 事件id
	 * @param time 事件持续时间
	 */
	public static void onEventDuration(Context context, String pageName, int time) {
		log("统计SDK-时长统计：" + pageName + ",ms:" + time);
		
		// Third-party and duration statistics take a label even here, and this method passes the
		// same fixed string on every call, so those backends see all unlabelled durations under
		// one label.
		StatisticReporter.onEventDuration(pageName, time);
		ThirdPartyStatistics.onEventDuration(context, pageName, "////", time);
		
		// Umeng receives the time as the numeric value of a calculated event, not as a repeated
		// count.
		UmengHelper.onEventValue(context, pageName, time);
		DurationStatistics.onEventDuration(context, pageName, "////", time);
	}
	
	/**
	 * 时长统计
	 * @param pageName 事件id
	 * @param label 事件标识
	 * @param time 事件持续时间
	 */
    public static void onEventLabelDuration(Context context, String pageName, String label, int time) {
		log("统计SDK-时长统计：" + pageName + ",label:" + label + ",ms:" + time);
		
		StatisticReporter.onEventLabelDuration(pageName, label, time);
		ThirdPartyStatistics.onEventDuration(context, pageName, label, time);
		
		UmengHelper.onEventLabelValue(context, pageName, label, time);
		DurationStatistics.onEventDuration(context, pageName, label, time);
	}
        
    public static void onAdClick(String pageName) {
	    log("统计SDK-广告行为：" + pageName);
                
	    ThirdPartyStatistics.onAdClick(pageName);
            
	    DurationStatistics.onAdClick(pageName);
	    RetentionStatistics.onAdClick(pageName);
	    UmengHelper.onEvent(UserApp.curApp(), pageName);
	    // 上报点击次数至第三方
	    if ("inters_click".equals(pageName)){
		    countClickLevel(UserApp.curApp(), "inters_click_level");
	    }else if ("video_click".equals(pageName)){
		    countClickLevel(UserApp.curApp(), "video_click_level");
	    }
    }

	/**
	 * The two arrays are parallel: when the count reaches LEVEL_THRESHOLDS[i], LEVEL_VALUES[i] is
	 * reported, so the 10th click reports level 4. Counts between thresholds or above 1000 report
	 * nothing.
	 */
	public static final int[] LEVEL_THRESHOLDS = {1, 3, 5, 10, 20, 50, 100, 200, 500, 1000};
	public static final int[] LEVEL_VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	/**
	 * These are in-memory copies of the persisted counts. 0 means not yet loaded, so a stored 0 is
	 * simply read again on the next click.
	 */
	public static int interstitialClickCount = 0;
	public static int videoClickCount = 0;

	// 累计广告点击次数，次数达到阈值时上报对应等级
	private static void countClickLevel(Context context, String pageName) {
		// Both counters are loaded from shared preferences on first use, whichever click type
		// arrived, so the in-memory and stored values start equal.
		if (interstitialClickCount == 0) {
			interstitialClickCount = UserApp.curApp().getSharePrefParamIntValue("inters_click_level", 0);
		}
		if (videoClickCount == 0) {
			videoClickCount = UserApp.curApp().getSharePrefParamIntValue("video_click_level", 0);
		}
		if ("inters_click_level".equals(pageName)) {
			interstitialClickCount += 1;
			// The new count is saved before the threshold check, so it survives a restart even
			// when no level is reported.
			UserApp.curApp().setSharePrefParamIntValue("inters_click_level", interstitialClickCount);
			// Matching is exact: a count of 4 matches no entry and returns without a report, while
			// 5 matches index 2 and reports level 3.
			for (int i = 0; i < LEVEL_THRESHOLDS.length; i++) {
				if (interstitialClickCount == LEVEL_THRESHOLDS[i]) {
					onClickLevelReached(context, pageName, LEVEL_VALUES[i]);
					return;
				}
			}
		} else if ("video_click_level".equals(pageName)) {
			videoClickCount += 1;
			UserApp.curApp().setSharePrefParamIntValue("video_click_level", videoClickCount);
			for (int i = 0; i < LEVEL_THRESHOLDS.length; i++) {
				if (videoClickCount == LEVEL_THRESHOLDS[i]) {
					onClickLevelReached(context, pageName, LEVEL_VALUES[i]);
					return;
				}
			}
		} else {
			log("统计SDK-不支持的点击累计统计，事件名：" + pageName);
		}
	}

	/**
	 * Each level goes to third-party, duration and retention statistics, and to Umeng as the event
	 * repeated level times. It is then sent again through onNewEventWithParams to platforms 2, 3
	 * and 4 with a level property.
	 */
	private static void onClickLevelReached(Context context, String pageName, int level) {
		ThirdPartyStatistics.onClickLevel(context, pageName, level);
		DurationStatistics.onClickLevel(context, pageName, level);
		RetentionStatistics.onClickLevel(context, pageName, level);
		UmengHelper.onEventDuration(context, pageName, level);
		log("统计SDK-广告点击触发次数累计，事件名：" + pageName + "，等级：" + level);

		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("level", level);
		onNewEventWithParams(pageName, hashMap, 2, 3, 4);
	}

    public static void onCalculateValue(Context context, String eventId, HashMap<String,String> params, int number) {
	    // params.toString() runs for the log before anything else, so params must not be null.
	    log("统计SDK-计算型数值统计：" + eventId + ",pamas:" + params.toString() + ",ms:" + number);
    
        UmengHelper.onEventValueMap(context, eventId, params, number);
    }
	
	/**
	 * 顺序型事件上传
	 */
    public static void onOrderedEvent(String pageName, String label) {
    	log("统计SDK-顺序事件：" + pageName + ",label:" + label);
    	
    	// Ordered events go only to the ordered reporter; no other backend receives them.
    	OrderedStatisticReporter.onOrderedEvent(pageName, label);
    }
	
	/**
	 * 上报购买
	 * @param value 购买货币数量
	 * @param contentType 购买类型
	 * @param contentId 购买类型的Id
	 * @param currency 货币单位
	 */    
    public static void onPurchase(Float value, String contentType, String contentId, String currency) {
	    log("统计SDK-上报购买信息："+value+",contentType:"+contentType+",contentId:"+contentId+",currency:"+currency);
            
	    ThirdPartyStatistics.onPurchase(value, contentType, contentId, currency);
	    SessionStatistics.onPurchase(value,contentType,contentId,currency);
    }
	
	/**
	 * 上报留存
	 */
	public static void onRetentionReport(Context context) {
    	log("统计SDK-上报留存");
    	
    	RetentionStatistics.onRetention(context);
    	ThirdPartyStatistics.onRetention(context);
	}

	/**
	 *  页面统计
	 */
    public static void onPageStart(String pageName) {
	    log("统计SDK-页面开始");
	            
	    UmengHelper.onPageStart(pageName);
    } 

	/**
	 * 页面统计
	 */
    public static void onPageEnd(String pageName) {
	    log("统计SDK-页面结束");
	            
	    UmengHelper.onPageEnd(pageName);
    }

	public static void onLevelStart(String label) {
		log("统计SDK-游戏等级开始");
		
		UmengHelper.startLevel(label);
	}
	
	public static void onLevelFail(String label) {
		log("统计SDK-游戏等级失败");
		
		UmengHelper.failLevel(label);
	}
	
	public static void onLevelFinish(String label) {
		log("统计SDK-游戏等级完成");
		
		UmengHelper.finishLevel(label);
	}

	public static void onBuyItem(String item, int number, double price) {
		log("统计SDK-购买道具:" + item + ", number:" + number + ", price" + price);

		UmengHelper.buy(item, number, price);
	}

	public static void onAppUsageTime(Long time, int level) {
				
		log("统计SDK-获取App使用时长：" + time);

		ThirdPartyStatistics.onAppUsageTime(time, level);
		SessionStatistics.onAppUsageTime(time, level);			
	}

	/**
	 * App使用时长等级统计
	 * @param level
	 */
	public static void onAppUsageLevel(int level) {
		log("统计SDK-App使用时长等级:" + level);
		RetentionStatistics.onAppUsageLevel(level);
		ThirdPartyStatistics.onAppUsageLevel(level);
		DurationStatistics.onAppUsageLevel(level);

		// The level is also sent as app_run_level with a level property, through
		// BaseActivityHelper rather than this class's own onNewEventWithParams.
		HashMap<String, Object> params = new HashMap<>();
		params.put("level", level);
		BaseActivityHelper.onNewEvent("app_run_level", params);
	}
     
}
