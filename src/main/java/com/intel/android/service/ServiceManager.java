/*
 * Keeps the process-wide set of named services. initialize() registers providers and inflates XML
 * resources, with this manager as the inflater's factory and container so nested objects arrive in
 * addItem; it then initializes every service in registration order and notifies listeners. A
 * service asking getService() for another during that phase gets it initialized first through
 * DependencyInitializer. One lock guards the name map, the providers, the state, and the
 * wait/notify used by waitUntilInflated() and waitInitialization().
 */
package com.intel.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class ServiceManager
		implements
		Inflater.Factory<Object>,
		Inflater.ItemContainer<Object> {
	@SuppressWarnings("unused")
	private static final String TAG = "Framework";

	private static volatile ServiceManager instance = null;

	/**
	 * The context matters only on the first call; later calls return the existing instance.
	 */
	public static ServiceManager getInstance(Context context) {
		if (null == instance) {
			synchronized (ServiceManager.class) {
				if (null == instance) {
					instance = new ServiceManager(context);
				}
			}
		}

		return instance;
	}

	private final Context context;

	/**
	 * 0 before initialize(), 1 while children are registered and inflated, 2 while services
	 * initialize, 3 once done; it only moves forward.
	 */
	private volatile int state = 0; // not-initialized

	private final SnapshotList<InitializedListener> initListeners = new SnapshotList<>();

	private final Map<String, ManagedService> servicesByName = new HashMap<>();

	private final SnapshotList<ManagedService> orderedServices = new SnapshotList<>();

	/**
	 * Newest first; consulted by getService() only until initialize() clears it at the end.
	 */
	private final LinkedList<ServiceProvider> providers = new LinkedList<>();

	private final Object lock = new Object();

	/**
	 * Set only while the state is 2, so getService() initializes services only then.
	 */
	private DependencyInitializer initializer = null;

	private ServiceManager(final Context context) {
		super();
		this.context = context.getApplicationContext();
	}

	@Override
	public void addItem(Object child) {
		// Checked in this order, so an object that is both a provider and a service is registered
		// only as a provider.
		if (child instanceof ServiceProvider) {
			ServiceProvider provider = (ServiceProvider) child;
			this.registerProvider(provider);
		} else if (child instanceof ManagedService) {
			ManagedService service = (ManagedService) child;
			this.addService(service);
		} else if (child instanceof InitializedListener) {
			InitializedListener listener = (InitializedListener) child;
			this.addListener(listener);
		} else if (Logger.isLoggable(ServiceManager.TAG, Log.WARN)) {
			Logger.warn(ServiceManager.TAG,
					"addItem() doesn't support " + child.getClass());
		}
	}

	/**
	 * Returns the service it replaced under the same getName(), or null when the name was new or
	 * the same instance was already there, as for a service referenced again in XML.
	 */
	public ManagedService addService(final ManagedService service) {
		synchronized (this.lock) {
			// Add to map and check the previous
			final ManagedService previous = this.servicesByName.put(service.getName(), service);

			if (previous == service) {
				return null;
			}

			// Add to list to have ordered-list
			if (null != previous)
			{
				this.orderedServices.replace(previous, service);
			}
			else
			{
				this.orderedServices.add(service);
			}

			return previous;
		}
	}

	public void addListener(final InitializedListener listener) {
		// Stored before the state check, so a listener added while initialize() finishes is
		// reached by its loop or by the call below.
		this.initListeners.add(listener);

		synchronized (this.lock) {
			if (3 != state) {
				return;
			}
		}

		listener.onInitialized();
	}

	/**
	 * Looks up a service by name, falling back to the registered providers.
	 * While the services are being initialized, the found service is initialized first.
	 */
	public ManagedService getService(final String className) {
		ManagedService service  = null;
		DependencyInitializer initializer = null;

		synchronized (this.lock) {
			service = this.servicesByName.get(className);

			// An unregistered name goes through each provider, newest first, and the first mapped
			// name that is registered wins.
			if (null == service) {
				for (final ServiceProvider provider : this.providers) {
					final String serviceName = provider.getServiceName(className);

					if (null != serviceName) {
						service = this.servicesByName.get(serviceName);

						if (null != service) {
							break;
						}
					}
				}
			}

			initializer = this.initializer;
		}

		// Runs outside the lock, so a service's initialize() can itself call getService() for its
		// dependencies.
		if ((null != initializer) && (null != service)) {
			initializer.initializeService(service);
		}

		return service;
	}

	public boolean isInitialized() {
		if (3 != this.state) {
			synchronized (this.lock) {
				return 3 == this.state;
			}
		}

		return true;
	}

	/**
	 * During inflation getService() does not initialize, since the initializer is not yet set; an
	 * unknown name returns null, and the inflater then loads the tag as a class.
	 */
	@Override
	public Object onCreateItem(final String name,
			@SuppressWarnings("unused") final Context context,
			@SuppressWarnings("unused") final AttributeSet attrs) {
		// Container tags return this service manager, so their children
		// are added to it.

		if (name.equals("service") ||
				name.equals("builder") ||
				name.equals("observer")) {
			return this;
		}

		// This is "reference" to a service which is already added.
		return this.getService(name);
	}

	@Override
	public void onFinishInflate() {
		// Nothing to do now
	}

	private void registerProvider(final ServiceProvider provider) {
		synchronized (this.lock) {
			this.providers.addFirst(provider);
		}

		// Added outside the lock; composites may themselves be providers, services or listeners.
		for (final Object o : provider.getComposites()) {
			this.addItem(o);
		}
	}

	public void removeListener(final InitializedListener listener) {
		this.initListeners.remove(listener);
	}

	public void resetAll() {
		this.waitInitialization();

		// Each failure is logged so the remaining services still reset.
		for (final ManagedService service : this.orderedServices.getAll()) {
			try {
				service.reset();
			} catch (final Throwable t) {
				if (Logger.isLoggable(ServiceManager.TAG, Log.WARN)) {
					Logger.warn(ServiceManager.TAG, "reset(" + service + ")", t);
				}
			}
		}
	}

	public void dispatchLowMemory()
	{
		// Before initialization ends the event is dropped, not deferred.
		if (this.isInitialized())
		{
			for (final ManagedService service : this.orderedServices.getAll())
			{
				try {
					service.onLowMemory();
				} catch (Throwable t) {
					if (Logger.isLoggable(ServiceManager.TAG, Log.WARN))
					{
						Logger.warn(ServiceManager.TAG, "onLowMemory(" + service + ")", t);
					}
				}
			}
		}
	}

	/**
	 * Interrupts are logged and waiting goes on; from the thread running initialize(), before
	 * state 3, this never returns.
	 */
	public void waitInitialization() {
		if (3 != this.state) {
			synchronized (this.lock) {
				while (3 != this.state) {
					if (Logger.isLoggable(ServiceManager.TAG, Log.DEBUG)) {
						Logger.debug(ServiceManager.TAG,
								"waitInitialization: current = " + this.state);
					}

					try {
						this.lock.wait();
					} catch (final Exception e) {
						if (Logger.isLoggable(ServiceManager.TAG, Log.DEBUG)) {
							Logger.debug(ServiceManager.TAG, "waitInitialization", e);
						}
					}
				}
			}
		}
	}

	public void waitUntilInflated() {
		// Returns once inflation ends at state 2, while services may still be initializing; it
		// also waits before initialize() is called.
		if ((1 == this.state) || (0 == this.state)) {
			synchronized (this.lock) {
				while ((1 == this.state) || (0 == this.state)) {
					if (Logger.isLoggable(ServiceManager.TAG, Log.DEBUG)) {
						Logger.debug(ServiceManager.TAG,
								"waitUntilInflated: current = " + this.state);
					}

					try {
						this.lock.wait();
					} catch (final Exception e) {
						if (Logger.isLoggable(ServiceManager.TAG, Log.DEBUG)) {
							Logger.debug(ServiceManager.TAG, "waitUntilInflated", e);
						}
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private static void dumpPermissions(final Context context) {
		if (Logger.isLoggable(ServiceManager.TAG, Log.DEBUG)) {
			final PackageManager pm = context.getPackageManager();

			try {
				final PackageInfo info = pm.getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_PERMISSIONS);

				// From Jelly Bean the grant flags come with the package info; older releases query
				// each permission.
				if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
					for (int i = 0; i < info.requestedPermissions.length; i++) {
						final String state = (0 != (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED)) ? "Granted"
								: "Denied";

						Logger.debug(ServiceManager.TAG, info.requestedPermissions[i] + " = " + state);
					}
				} else {
					final String packageName = context.getPackageName();

					for (final String permission : info.requestedPermissions) {
						final String state = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, packageName)) ? "Granted"
								: "Denied";

						Logger.debug(ServiceManager.TAG, permission + " = " + state);
					}
				}
			} catch (final Exception e) {
				Logger.warn(ServiceManager.TAG, "dump", e);
			}
		}
	}

	private void inflateResource(final int resId) {
		try {
			Inflater<Object, Inflater.ItemContainer<Object>> inflater = new Inflater<>(this.context);
			inflater.setFactory(this);

			// With root true and no tag path, the resource's root element gets no item and its
			// children go to this placeholder, which drops them; only objects nested under
			// service, builder or observer tags reach addItem.
			inflater.inflate(resId, new Inflater.ItemContainer<Object>()
			{
				@Override
				public void addItem(@SuppressWarnings("unused") final Object item)
				{
					// do nothing
				}

				@Override
				public void onFinishInflate() {
					// do nothing
				}
			}, true);
		} catch (final Throwable e) {
			// A failed inflation is logged and initialization continues with whatever was added
			// before the failure. An error (a class that fails to load) counts too, or the main
			// thread would wait in waitUntilInflated() for ever.
			Logger.warn(ServiceManager.TAG, "Inflating...", e);
		}
	}

	/**
	 * Initializes the service manager.
	 *
	 * 1. It registers the given providers and inflates the given resources.
	 * 2. It initializes the services.
	 * 3. It notifies the listeners/waiters.
	 */
	public void initialize(Object... children) {
		// Avoid be called by multiple threads
		synchronized (this.lock) {
			// Only the first call proceeds; later or concurrent calls are logged and ignored.
			if (0 != this.state) {
				if (Logger.isLoggable(ServiceManager.TAG, Log.WARN)) {
					Logger.warn(ServiceManager.TAG,
							"initialize() conflicting, mState = " + this.state);
				}

				return;
			}

			this.state = 1;
		}

		dumpPermissions(this.context);

		for (Object child : children) {
			if (child instanceof ServiceProvider) {
				ServiceProvider provider = (ServiceProvider) child;
				this.registerProvider(provider);
			} else if (child instanceof Integer) {
				// Integers are taken as XML resource ids.
				int resId = ((Integer) child).intValue();
				this.inflateResource(resId);
			} else if (Logger.isLoggable(ServiceManager.TAG, Log.WARN)) {
				Logger.warn(ServiceManager.TAG,
						"initialize() doesn't support " + child.getClass());
			}
		}

		// Inflation is done; wake up the waiters
		synchronized (this.lock) {
			// Releases waitUntilInflated() callers.
			this.state = 2;
			this.lock.notifyAll();

			this.initializer = new DependencyInitializer();
		}

		// Initialize all registered services
		this.initializer.initializeAll(this.orderedServices.getAll());

		synchronized (this.lock) {
			// Sync with waiters
			this.state = 3;
			this.lock.notifyAll();

			// After this, getService() matches registered names only.
			this.providers.clear();
			this.initializer = null;
		}

		// Notify listeners that the service manager is initialized
		for (final InitializedListener listener : this.initListeners.getAll()) {
			listener.onInitialized();
		}

		Logger.debug(ServiceManager.TAG, "Initialized");
	}

	/**
	 * Initializes services on demand, at most once each on success. Example: with services A then
	 * B, where A's initialize() calls getService() for B, B is initialized inside A's call and
	 * skipped when initializeAll() reaches it.
	 */
	private static class DependencyInitializer {
		private final Set<ManagedService> initialized = new HashSet<>();

		private final Set<ManagedService> initializing = new HashSet<>();

		public DependencyInitializer() {
			super();
		}

		public void initializeService(ManagedService service) {
			boolean success = false;

			synchronized (this) {
				if (this.initialized.contains(service)) {
					return;
				}

				// A service already in progress, whether through a dependency cycle or on another
				// thread, is returned at once without waiting.
				if (this.initializing.contains(service)) {
					Logger.warn(ServiceManager.TAG, "Recursive dependency detected",
							new Exception("Stack"));

					return;
				}

				this.initializing.add(service);
			}

			try {
				service.initialize();
				success = true;
			} catch (Throwable t) {
				if (Logger.isLoggable(ServiceManager.TAG, Log.WARN)) {
					Logger.warn(ServiceManager.TAG,
							"Initializing service(" + service.getName() + ")", t);
				}
			}

			synchronized (this) {
				this.initializing.remove(service);

				// A failed service is not recorded, so a later request retries it.
				if (success) {
					this.initialized.add(service);
				}
			}
		}

		public void initializeAll(Collection<ManagedService> services) {
			for (ManagedService service : services) {
				this.initializeService(service);
			}
		}
	}

	/**
	 * Listener notified once the service manager has been initialized.
	 */
	public interface InitializedListener {
		/**
		 * Runs outside the lock, on the thread finishing initialize() or the one calling
		 * addListener() afterwards.
		 */
		void onInitialized();
	}
}
