/*
 * Registry of running file-info services, looked up by name. As an Observable it passes the
 * service itself to observers on each add and remove. startFileInfoService returns an existing
 * service as it is, or builds one, an app service for "app" and the general one for any other
 * name, and starts it. start() is what puts a new service into this registry, through the
 * SCManager singleton's manager.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FileInfoServiceManager extends Observable {

	public final static String NAME_USER_DATA = "udt";
	public final static String NAME_APPS = "app";
	public final static String NAME_JUNKFILES = "jfs";
	
	private List<FilesInfoService> mSizeServices = new ArrayList<FilesInfoService>();

	public FileInfoServiceManager() {

	}

	public void addService(FilesInfoService service) {
		synchronized (mSizeServices) {
			mSizeServices.add(service);
		}

		setChanged();
		notifyObservers(service);
	}

	public FilesInfoService getSizeService(String name) {
		FilesInfoService result = null;
		synchronized (mSizeServices) {
			for (FilesInfoService service : mSizeServices) {
				if (TextUtils.equals(name, service.getName())) {
					result = service;
					break;
				}
			}
		}

		return result;
	}

	public void removeService(FilesInfoService service) {
		synchronized (mSizeServices) {
			mSizeServices.remove(service);
		}

		setChanged();
		notifyObservers(service);
	}

	/**
	 * The lookup and the construction share one lock (getSizeService takes the same reentrant
	 * monitor). start() runs outside the lock and adds the service here.
	 */
	public FilesInfoService startFileInfoService(Context context, String name) {
		boolean startAll = false;
		FilesInfoService service;
		synchronized (mSizeServices) {
			service = getSizeService(name);
			if (service == null) {
				startAll = true;
				if (TextUtils.equals(name, NAME_APPS)) {
					service = new AppFileInfoService(context, name);
				} else {
					service = new AllFilesInfoService(context, name);
				}
			}
		}

		if (startAll) {
			service.start();
		}

		return service;
	}
	
	/**
	 * stop() also removes the service from this registry.
	 */
	public void stopFileInfoService(String name) {
		FilesInfoService service = getSizeService(name);
		service.stop();
	}

}
