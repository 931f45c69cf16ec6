package com.solneVex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves out: it hands started-service intents to real
 * service instances (one per class) and connects bindService to them.
 */
public final class Host {
	/**
	 * Insertion order makes reset destroy the services in the order they were created.
	 */
	private static final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
	/**
	 * Class names of services set up through bind. Intents for them without an action come from
	 * bindService.
	 */
	private static final Set<String> bound = new HashSet<String>();
	/**
	 * Shared by all services and never reset, so each delivered intent gets a new id.
	 */
	private static int startId;

	private Host() {
	}

	/** The running instance of a service class, created on first use. */
	public static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// The service is only created, not started; started intents reach it only through
			// pumpStartedServices.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/**
	 * Hands every started intent to its service (an IntentService's onHandleIntent runs on this
	 * thread), idling the main looper after each, until no intent is left. Robolectric lists bindService
	 * intents among them: those without an action, for a bound class, are skipped.
	 */
	public static void pumpStartedServices(Application app) {
		// Runs work posted before the pump, so intents it starts are included.
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// An actionless startService to a bound class is skipped as well.
			if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
				continue;
			}
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				if (service instanceof IntentService) {
					// onHandleIntent is protected. Calling it through reflection runs the work
					// synchronously on this thread.
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, ++startId);
				}
			} catch (InvocationTargetException e) {
				// Unwrapped so a test fails with the service's own exception.
				throw new RuntimeException(e.getCause());
			} catch (ReflectiveOperationException e) {
				// A missing class or method fails the test as an assertion.
				throw new AssertionError(e);
			}
			// Idling after each intent lets posted work run before the next intent.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Creates the service and lets a bindService for its class, with no action or one of these, connect to it. */
	public static <T extends Service> T bind(Application app, Class<T> cls, String... actions) {
		T service = service(cls);
		ComponentName name = new ComponentName(app, cls);
		bound.add(name.getClassName());
		// Connects the plain intent, which has no action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, service.onBind(new Intent(app, cls)));
		for (String action : actions) {
			// Each action is registered separately because a bindService intent is matched with
			// its action.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), name, service.onBind(new Intent(app, cls)));
		}
		return service;
	}

	/** Destroys and forgets the instances, as when the process ends. */
	public static void reset() {
		for (Service service : services.values()) {
			// onDestroy runs, so services can save or release what they hold, as in a real
			// shutdown.
			service.onDestroy();
		}
		services.clear();
		// After a reset, actionless intents are delivered again until bind is called once more.
		bound.clear();
	}

	/**
	 * Serves each path with its body from 127.0.0.1 on a free port (404 for others) and points the JVM's
	 * http proxy at it, so the playlists' *.example uris reach it. The content type follows the extension.
	 */
	public static HttpServer serve(final Map<String, String> bodies) throws IOException {
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = bodies.get(path);
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// ISO_8859_1 maps each char from 0 to 255 to one byte, so binary bodies given as
				// strings pass through unchanged.
				byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml"
						: path.endsWith(".html") ? "text/html" : "audio/mpeg");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			// Closing ends the exchange on both the 404 and the 200 path.
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Stops the server and clears the proxy settings. */
	public static void stop(HttpServer server) {
		// Clearing the proxy first keeps later requests from going to a stopped port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/**
	 * Opens a page as Android would (create, start, post-create, resume, visible) on a device with storage
	 * and a media player that knows every source (a 60 s track), with AudioService and AudioCacheService
	 * bound, then runs the services it started.
	 */
	public static <T extends Activity> ActivityController<T> open(Class<T> page) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source plays as a 60000 ms track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// AudioService is registered for bindService with no action, with START and with PLAY.
		bind(app, AudioService.class, "com.solneVex.audio.action.START", "com.solneVex.audio.action.PLAY");
		bind(app, AudioCacheService.class);
		// setup() runs create, start, postCreate, resume and visible in that order.
		ActivityController<T> controller = Robolectric.buildActivity(page).setup();
		// Runs the service intents the page started while opening.
		pumpStartedServices(app);
		return controller;
	}
}
