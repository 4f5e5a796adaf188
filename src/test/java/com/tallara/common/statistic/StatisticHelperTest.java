/*
 * Robolectric tests that drive StatisticHelper and check where each event ends up. Umeng and
 * Firebase calls are checked through lines logged under "UmengStub" and "FirebaseStub", and server
 * reports through the query strings that Host received. The checks wait until a match appears, so
 * reports sent asynchronously are caught, and some tests use a later "marker" report to prove that
 * a held one was not sent.
 */
package com.tallara.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.pdragon.common.UserApp;
import com.tallara.testing.Host;
import com.umeng.commonsdk.utils.UMUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class StatisticHelperTest {

	private UserApp app;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Taken from the running app rather than created, so the tests see the same instance that
		// static helpers reach.
		app = UserApp.curApp();
		host = new Host();
		// The static click counters and the game-agent flag are reset so that each test starts at
		// zero clicks with the plain agent.
		StatisticHelper.interstitialClickCount = 0;
		StatisticHelper.videoClickCount = 0;
		UmengHelper.useGameAgent = false;
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next test's Host starts with no recorded reports.
		host.stop();
	}

	/** Waits until one line that the tag logged holds every part. */
	private static void logged(String tag, String... parts) throws InterruptedException {
		// Fails with a message listing the tag and the parts if no single log line holds them all
		// before Host.await gives up.
		assertTrue(tag + ": " + String.join(" ", parts), Host.await(() -> Host.logs(tag).stream()
				.anyMatch(line -> Stream.of(parts).allMatch(line::contains))));
	}

	private static boolean umengGot(String part) {
		// Checks the Umeng log once without waiting, so it is only meaningful after other waits
		// have let pending work finish.
		return Host.logs("UmengStub").stream().anyMatch(line -> line.contains(part));
	}

	/** Waits until the statistics server received a report that holds every part. */
	private void sent(String... parts) throws InterruptedException {
		assertTrue(String.join(" ", parts), Host.await(() -> !host.received(parts).isEmpty()));
	}

	@Test
	public void appStartInitialisesUmengWithItsChannelFirebaseAndTheGameAgent() throws Exception {
		// At start-up Umeng is initialised with the manifest channel, which is then stored where
		// UMUtils.getChannel reads it.
		logged("UmengStub", "UMConfigure.init channel=umeng_demo");
		assertEquals("umeng_demo", UMUtils.getChannel(app));
		logged("FirebaseStub", "FirebaseAnalytics.getInstance");
		StatisticHelper.initGameActivity(Robolectric.buildActivity(Activity.class).get());
		StatisticHelper.setDebugMode(true);
		logged("UmengStub", "UMGameAgent.init");
		logged("UmengStub", "UMConfigure.setLogEnabled true");

		// Once a channel is stored, a new init uses it instead of the manifest's.
		UMUtils.setChannel(app, "stored");
		UmengHelper.init(app, app.getThreadPool());
		logged("UmengStub", "UMConfigure.init channel=stored");
	}

	@Test
	public void resumeAndPauseReachUmengOrItsGameAgentAndReportTheSessionLength() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		StatisticHelper.onResume(activity);
		// Moving the clock 3 seconds between resume and pause gives duration=3000 ms in the
		// session report.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		StatisticHelper.onPause(activity);
		logged("UmengStub", "MobclickAgent.onResume Activity");
		logged("UmengStub", "MobclickAgent.onPause Activity");
		sent("channel=session", "page=Activity", "duration=3000");

		// After initGameActivity, resumes go to UMGameAgent instead of MobclickAgent.
		StatisticHelper.initGameActivity(activity);
		StatisticHelper.onResume(activity);
		logged("UmengStub", "UMGameAgent.onResume Activity");
	}

	@Test
	public void foregroundReportsRetentionAndBackgroundSendsWhatIsHeld() throws Exception {
		Host.meta().putBoolean("onAppEnterForegroundReportDayStart", true);
		// setup() starts the activity, which counts as the app entering the foreground; with the
		// meta-data flag set, that sends a retention report.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		sent("channel=retention", "event=retention");
		logged("FirebaseStub", "logEvent app_foreground");
		logged("UmengStub", "MobclickAgent.onEvent app app_foreground");

		StatisticHelper.onEvent2(app, "held");
		// The marker is sent at once; once it has arrived, the absence of "held" shows the
		// statistic-channel event is still waiting.
		StatisticHelper.onNewEvent("marker", 1);
		sent("event=marker");
		assertTrue(host.received("event=held").isEmpty());
		// Stopping the only activity puts the app in the background, which sends the held report
		// and app_background on several channels.
		controller.pause().stop();
		sent("channel=statistic", "event=held");
		sent("channel=newevent", "event=app_background");
		sent("channel=thirdparty", "event=app_background");
		logged("UmengStub", "MobclickAgent.onEvent app_background");
	}

	@Test
	public void delayedReportingHoldsThirdPartyReportsUntilBackground() throws Exception {
		Host.meta().putBoolean("delayReportStatistic", true);
		// init2 is called again so it rereads the flag that delays third-party reports.
		StatisticHelper.init2(app, app.getThreadPool());
		// Platform 3 is the third-party channel, which is now held until the background.
		StatisticHelper.onNewEvent("held", 3);
		StatisticHelper.onNewEvent("marker", 1);
		sent("event=marker");
		assertTrue(host.received("event=held").isEmpty());
		StatisticHelper.onEnterBackground(app);
		sent("channel=thirdparty", "event=held");
	}

	@Test
	public void plainLabelledAndParameterEventsReachEveryPlatform() throws Exception {
		StatisticHelper.onEvent2(app, "plain");
		StatisticHelper.onEventWithLabel(app, "page", "tab");
		// A mutable copy is used because the next assertion shows the call replaces the caller's
		// true with the string "true".
		HashMap<String, Object> params = new HashMap<>(Map.of("win", true));
		StatisticHelper.onEventWithParams(app, "params", params);
		logged("FirebaseStub", "logEvent plain null");
		logged("FirebaseStub", "logEvent page", "label=tab");
		logged("FirebaseStub", "logEvent params", "win=true");
		logged("UmengStub", "MobclickAgent.onEvent plain");
		logged("UmengStub", "MobclickAgent.onEvent page tab");
		logged("UmengStub", "MobclickAgent.onEventObject params {win=true}");
		assertEquals("true", params.get("win"));
		// The newevent channel therefore receives the string form, {"win":"true"}.
		sent("channel=newevent", "event=params", "params={\"win\":\"true\"}");
		// A null map still reaches both Firebase and Umeng as an event without parameters.
		StatisticHelper.onEventWithParams(app, "noParams", null);
		logged("FirebaseStub", "logEvent noParams null");
		logged("UmengStub", "MobclickAgent.onEventObject noParams null");

		// Plain and labelled events wait on the statistic channel until the background.
		StatisticHelper.onEnterBackground(app);
		sent("channel=statistic", "event=plain");
		sent("channel=statistic", "event=page", "label=tab");
	}

	@Test
	public void newEventsGoOnlyToTheirPlatforms() throws Exception {
		// Platform 2 alone reaches only Umeng, and platforms 1 and 4 reach the newevent channel
		// and Firebase but not Umeng, as the checks below show.
		StatisticHelper.onNewEvent("umengOnly", 0, 2);
		StatisticHelper.onNewEventJson("json", "{\"n\":3}", 1, 4);
		// JSON that does not parse reaches no Umeng call.
		StatisticHelper.onNewEventJson("broken", "{", 0);
		StatisticHelper.onNewEventWithParams("empty", new HashMap<>(), 3);
		logged("UmengStub", "MobclickAgent.onEvent umengOnly");
		logged("FirebaseStub", "logEvent json", "n=3.0");
		// The number in {"n":3} comes back as 3.0 on both Firebase and the server.
		sent("channel=newevent", "event=json", "params={\"n\":3.0}");
		sent("channel=thirdparty", "event=empty");
		assertTrue(host.received("umengOnly").isEmpty());
		assertFalse(umengGot("json") || umengGot("broken"));
		assertFalse(Host.logs("FirebaseStub").stream().anyMatch(line -> line.contains("umengOnly")));
	}

	@Test
	public void containsPlatformTakesALoneZeroForAll() {
		// A lone 0 stands for every platform, so platform 4 matches.
		assertTrue(StatisticHelper.containsPlatform(4, 0));
		// Platform 2 is listed explicitly, so it matches.
		assertTrue(StatisticHelper.containsPlatform(2, 0, 2));
		// Beside other numbers 0 no longer means all, so 4 does not match 0 and 2.
		assertFalse(StatisticHelper.containsPlatform(4, 0, 2));
		// No platforms at all, or a null array, match nothing.
		assertFalse(StatisticHelper.containsPlatform(1));
		assertFalse(StatisticHelper.containsPlatform(1, (int[]) null));
	}

	@Test
	public void countEventsAreRepeatedOnUmeng() throws Exception {
		StatisticHelper.onEventCount(app, "count", 3);
		StatisticHelper.onEventLabelCount(app, "labelled", "l", 2);
		logged("FirebaseStub", "logEvent count", "value=3");
		logged("FirebaseStub", "logEvent labelled", "label=l", "value=2");
		// Umeng gets one onEvent per unit of count: exactly 3 for "count" and 2 for "labelled l",
		// while Firebase gets one event carrying the value.
		assertTrue(Host.await(() -> Host.logs("UmengStub").stream().filter("MobclickAgent.onEvent count"::equals).count() == 3
				&& Host.logs("UmengStub").stream().filter("MobclickAgent.onEvent labelled l"::equals).count() == 2));
		StatisticHelper.onEnterBackground(app);
		sent("channel=statistic", "event=count", "count=3");
		sent("channel=statistic", "event=labelled", "label=l", "count=2");
	}

	@Test
	public void durationsReachUmengAndTheDurationChannels() throws Exception {
		StatisticHelper.onEventDuration(app, "load", 500);
		StatisticHelper.onEventLabelDuration(app, "load", "menu", 700);
		logged("UmengStub", "MobclickAgent.onEventValue load {event_id=load} 500");
		logged("UmengStub", "MobclickAgent.onEventValue load", "label=menu", "700");
		// Without a label, the third-party report of a duration still carries a label parameter,
		// and the labelled call goes to the duration channel.
		sent("channel=thirdparty", "event=load", "label=////", "duration=500");
		sent("channel=duration", "event=load", "label=menu", "duration=700");
		StatisticHelper.onEnterBackground(app);
		// The statistic-channel copies of both durations are held until the background.
		sent("channel=statistic", "event=load", "duration=500");
		sent("channel=statistic", "event=load", "label=menu", "duration=700");
	}

	@Test
	public void adClicksReportALevelAtEachThresholdAndKeepTheCount() throws Exception {
		// The first interstitial click is sent on the retention and duration channels and reports
		// level 1 to every platform, storing 1 as the persisted count.
		StatisticHelper.onAdClick("inters_click");
		sent("channel=retention", "event=ad_click", "ad=inters_click");
		sent("channel=duration", "event=ad_click", "ad=inters_click");
		sent("channel=thirdparty", "event=inters_click_level", "level=1");
		logged("UmengStub", "MobclickAgent.onEventObject inters_click_level {level=1}");
		logged("FirebaseStub", "logEvent inters_click_level", "level=1");
		assertEquals(1, app.getSharePrefParamIntValue("inters_click_level", 0));

		// The second click reports no new level; together with the counter reset and the stored 9,
		// only two level reports reach the duration channel.
		StatisticHelper.onAdClick("inters_click");
		StatisticHelper.interstitialClickCount = 0;
		app.setSharePrefParamIntValue("inters_click_level", 9);
		// With the stored count set to 9, this click raises it to 10 and reports level=4, so the
		// reported level is not the raw stored count.
		StatisticHelper.onAdClick("inters_click");
		sent("channel=duration", "event=inters_click_level", "level=4");
		assertEquals(2, host.received("channel=duration", "event=inters_click_level").size());
		assertEquals(10, app.getSharePrefParamIntValue("inters_click_level", 0));

		// Video clicks have their own level event, also starting at 1.
		StatisticHelper.onAdClick("video_click");
		sent("channel=retention", "event=video_click_level", "level=1");
	}

	@Test
	public void calculatedValuesReachUmeng() throws Exception {
		StatisticHelper.onCalculateValue(app, "calc", new HashMap<>(Map.of("k", "v")), 7);
		logged("UmengStub", "MobclickAgent.onEventValue calc {k=v} 7");
	}

	@Test
	public void orderedEventsGoOutInOrderOnBackground() throws Exception {
		// Each ordered event gets the next sequence number, 1 then 2, and both are held until the
		// background.
		StatisticHelper.onOrderedEvent("step", "a");
		StatisticHelper.onOrderedEvent("step", "b");
		StatisticHelper.onEnterBackground(app);
		sent("channel=ordered", "event=step", "label=a", "seq=1");
		sent("channel=ordered", "event=step", "label=b", "seq=2");
	}

	@Test
	public void purchasesReachThirdPartyAndSession() throws Exception {
		// The float 1.5 is sent as the text "1.5".
		StatisticHelper.onPurchase(1.5f, "gem", "g1", "USD");
		sent("channel=thirdparty", "event=purchase", "value=1.5", "content_type=gem", "content_id=g1", "currency=USD");
		sent("channel=session", "event=purchase", "value=1.5", "currency=USD");
	}

	@Test
	public void retentionReachesRetentionAndThirdParty() throws Exception {
		// A retention report goes to both the retention and third-party channels.
		StatisticHelper.onRetentionReport(app);
		sent("channel=retention", "event=retention");
		sent("channel=thirdparty", "event=retention");
	}

	@Test
	public void pagesReachUmeng() throws Exception {
		StatisticHelper.onPageStart("shop");
		StatisticHelper.onPageEnd("shop");
		logged("UmengStub", "MobclickAgent.onPageStart shop");
		logged("UmengStub", "MobclickAgent.onPageEnd shop");
	}

	@Test
	public void levelsAndItemBuysReachTheGameAgent() throws Exception {
		// Level start, fail and finish, and item buys with count and price, go to UMGameAgent.
		StatisticHelper.onLevelStart("1");
		StatisticHelper.onLevelFail("1");
		StatisticHelper.onLevelFinish("1");
		StatisticHelper.onBuyItem("sword", 2, 9.5);
		logged("UmengStub", "UMGameAgent.startLevel 1");
		logged("UmengStub", "UMGameAgent.failLevel 1");
		logged("UmengStub", "UMGameAgent.finishLevel 1");
		logged("UmengStub", "UMGameAgent.buy sword 2 9.5");
	}

	@Test
	public void usageTimeAndLevelReachTheirChannelsAndEveryPlatform() throws Exception {
		// A usage time of 60000 is sent on the third-party and session channels.
		StatisticHelper.onAppUsageTime(60000L, 2);
		sent("channel=thirdparty", "event=app_usage_time", "time=60000", "level=2");
		sent("channel=session", "event=app_usage_time", "time=60000");
		// A usage level goes to three channels and also becomes an app_run_level new event on the
		// server, Umeng and Firebase.
		StatisticHelper.onAppUsageLevel(3);
		sent("channel=retention", "event=app_usage_level", "level=3");
		sent("channel=duration", "event=app_usage_level", "level=3");
		sent("channel=thirdparty", "event=app_usage_level", "level=3");
		sent("channel=newevent", "event=app_run_level", "params={\"level\":3}");
		logged("UmengStub", "MobclickAgent.onEventObject app_run_level {level=3}");
		logged("FirebaseStub", "logEvent app_run_level", "level=3");
	}

	@Test
	public void umengGetsNothingInTheEeaOrWhereTheCountryIsUnknown() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		// With a German SIM the user is in the EEA: Firebase still gets events, and of the Umeng
		// calls here only onKillProcess gets through.
		telephony.setSimCountryIso("de");
		StatisticHelper.onEvent2(app, "gated");
		UmengHelper.reportError(app, "gated");
		UmengHelper.setSessionContinueMillis(1000);
		UmengHelper.onKillProcess(app);
		logged("FirebaseStub", "logEvent gated");
		logged("UmengStub", "MobclickAgent.onKillProcess");
		assertFalse(umengGot("gated") || umengGot("setSessionContinueMillis"));

		// Without a SIM country the network country is used; Norway is in the EEA, so Umeng stays
		// restricted.
		telephony.setSimCountryIso("");
		telephony.setNetworkCountryIso("no");
		assertTrue(UmengHelper.isGdprRestricted());
		telephony.setNetworkCountryIso("");
		// A locale without a country leaves the country unknown, which also counts as restricted.
		Locale.setDefault(new Locale("en"));
		assertTrue(UmengHelper.isGdprRestricted());
		// With SIM and network empty, the US locale decides, so errors and the session setting
		// reach Umeng again.
		Locale.setDefault(Locale.US);
		UmengHelper.reportError(app, "crash");
		UmengHelper.setSessionContinueMillis(1000);
		logged("UmengStub", "MobclickAgent.reportError crash");
		logged("UmengStub", "MobclickAgent.setSessionContinueMillis 1000");
	}
}
