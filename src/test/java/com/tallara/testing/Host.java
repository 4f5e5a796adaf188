package com.tallara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.pdragon.common.UserApp;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * What the tests and the example share: a loopback HTTP server that stands in for the statistics
 * and update servers, the app's meta-data, Wi-Fi, the log, and waiting on the main looper.
 */
public class Host {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer server;

	public Host() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads it back. Tests in parallel
		// therefore never clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			// A request with no query is recorded with "?null" at the end, because getQuery()
			// returns null.
			requests.add(uri.getPath() + "?" + uri.getQuery());
			byte[] body = files.getOrDefault(uri.getPath(), new byte[0]);
			// Every path answers 200, even one with no file. A length of -1 tells HttpServer there
			// is no body, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Each Host points the app's STATISTIC_URL meta-data at itself, so the last one built
		// wins.
		meta().putString("STATISTIC_URL", url("/statistic"));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests whose path and query hold every part given. */
	public List<String> received(String... parts) {
		// A synchronizedList must be locked by hand while it is streamed, or the server thread may
		// add to it mid-iteration.
		synchronized (requests) {
			return requests.stream().filter(r -> List.of(parts).stream().allMatch(r::contains)).collect(Collectors.toList());
		}
	}

	public static Bundle meta() {
		UserApp app = UserApp.curApp();
		// This is the shadow's live Bundle, so whatever is put here is what the app reads as its
		// meta-data.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	public static void wifi() {
		ConnectivityManager cm = UserApp.curApp().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** Runs the main looper until done holds, for ten seconds at most; answers whether it holds. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 25 ms sleeps give the ten seconds. Each round first runs the callbacks
		// posted to the main looper.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// The condition is checked once more, so a condition met in the last round still counts.
		return done.getAsBoolean();
	}
}
