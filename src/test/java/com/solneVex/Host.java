package com.solneVex;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric leaves out: it hands started-service intents to real
 * service instances (one per class) and connects bindService to them.
 */
public final class Host {
	private static final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
	private static int startId;

	private Host() {
	}

	/** The running instance of a service class, created on first use. */
	public static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/**
	 * Hands every started intent to its service (an IntentService's onHandleIntent runs on this
	 * thread), idling the main looper after each, until no intent is left.
	 */
	public static void pumpStartedServices(Application app) {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				if (service instanceof IntentService) {
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} else {
					service.onStartCommand(intent, 0, ++startId);
				}
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Creates the service and lets a bindService for its class connect to it. */
	public static <T extends Service> T bind(Application app, Class<T> cls) {
		T service = service(cls);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		return service;
	}

	/** Destroys and forgets the instances, as when the process ends. */
	public static void reset() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
	}
}
