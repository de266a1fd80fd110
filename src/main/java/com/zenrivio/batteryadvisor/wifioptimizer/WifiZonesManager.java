package com.zenrivio.batteryadvisor.wifioptimizer;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks known wifi zones and the zone of the connected network, and turns cell and supplicant
 * events into zone enter and leave callbacks for the listener.
 */
public final class WifiZonesManager {
	public static final String LOGTAG = "WifiZonesManager";

	private WifiZone activeZone;
	private WifiZoneChangeListener zoneChangedListener;
	private WifiZonePersistenceCallback persistenceListener;

	private Context context;
	private HashMap<String, WifiZone> availableZones;
	/**
	 * Reacts to cell location and wifi supplicant state changes.
	 */
	private EventDispatcher eventDispatcher = new EventDispatcherAdapter() {

		@Override
		public void onCellLocationChanged(CellLocation location) {
			// Stays null for location types other than GSM and CDMA.
			Cell cell = null;
			if (location instanceof GsmCellLocation) {
				GsmCellLocation gsmcl = (GsmCellLocation) location;
				GsmCell gsmCell = new GsmCell();
				gsmCell.setCid(gsmcl.getCid());
				gsmCell.setLac(gsmcl.getLac());

				cell = gsmCell;

			} else if (location instanceof CdmaCellLocation) {
				CdmaCellLocation cdmacl = (CdmaCellLocation) location;

				CdmaCell cdmaCell = new CdmaCell();
				cdmaCell.setNetworkId(cdmacl.getNetworkId());
				cdmaCell.setSystemId(cdmacl.getSystemId());

				cell = cdmaCell;
			}

			if (activeZone != null && cell != null && cell.isValid()) {
				// We are connected to a Wifi zone, the new valid cell
				// is part of the active zone
				cell.setFoundTime(System.currentTimeMillis());
				activeZone.add(cell);

				if (zoneChangedListener != null) {
					zoneChangedListener.onCellAdded(activeZone, cell);
				}
			} else {
				// we aren't connected to any wifi, or the cell is not valid

				// check if the newly added cell takes us to a well known zone
				// and we can safely asume that we are now in that zone i.e.
				// user walked to the zone, entered the zone
				List<String> inZones = checkCell(cell);
				// When several zones hold the cell, only the first id found is reported; HashMap
				// iteration order decides which one that is.
				if (inZones.size() > 0) {
					final String zoneId = inZones.get(0);

					WifiZone zone = getZone(zoneId);
					if (zone != null) {
						if (zoneChangedListener != null) {
							zoneChangedListener.onEnterWifiZone(zone);
						}
					}

				}

			}

		}

		@Override
		public void onWifiSupplicantStateChanged(SupplicantState state) {
			// Only COMPLETED and DISCONNECTED change the active zone; every other supplicant state
			// is ignored.
			if (state == SupplicantState.COMPLETED) {
				// device is connected to a network

				// get it
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				String ssid = wm.getConnectionInfo().getSSID();
				String bssid = wm.getConnectionInfo().getBSSID();

				// Zones created here are keyed by BSSID, so reconnecting to the same access point
				// reuses its zone and the cells collected for it.
				if (availableZones.containsKey(bssid) == false) {
					// We don't have this wifi in our existing zones, add it

					AccessPoint ap = new AccessPoint(ssid, bssid);
					WifiZone wifiZone = new WifiZone(ap);

					availableZones.put(bssid, wifiZone);

					activeZone = wifiZone;
				} else {
					// We already have the wifi in our list of zones

					WifiZone wifiZone = availableZones.get(bssid);
					activeZone = wifiZone;
				}
			} else if (state == SupplicantState.DISCONNECTED) {
				// We are disconnected from the active network
				// and didn't connected to another one

				if (activeZone != null && zoneChangedListener != null) {
					zoneChangedListener.onLeaveWifiZone(activeZone);
				}

				// Cleared even without a listener, so the next cell event takes the known-zone
				// lookup branch.
				activeZone = null;
			}
		}
	};
	private EventsManager eventsManager;

	public WifiZonesManager(Context context) {
		this.context = context;

		eventsManager = new EventsManager(context, eventDispatcher);

		availableZones = new HashMap<String, WifiZone>();
	}

	/**
	 * Check if the given cell is part of a well known cell i.e. there is an
	 * defined wifi zone that contains this cell
	 * 
	 * @return the ids of the zones containing the cell
	 */
	public List<String> checkCell(Cell cell) {
		// Returns an empty list, never null, when no zone holds the cell.
		List<String> inZones = new ArrayList<String>();
		// verify if the zone to check contains the detected cell
		for (WifiZone zone : availableZones.values()) {
			for (Cell zoneCell : zone.getCells()) {
				if (zoneCell.equals(cell)) {
					inZones.add(zone.getId());
					// Each zone is added at most once, even when several of its cells match.
					break; // go to outer for loop
				}
			}
		}

		return inZones;
	}

	public WifiZone getActiveZone() {
		return activeZone;
	}

	public WifiZonePersistenceCallback getPersistenceListener() {
		return persistenceListener;
	}

	/**
	 * Retrieve the listener set to be notified whenever and event regarding the
	 * wifi zones is done.
	 * 
	 * @return The listener to be notified for changes regarding wifi zones
	 */
	public WifiZoneChangeListener getWifiZoneChangedListener() {
		return zoneChangedListener;
	}

	/**
	 * The list is a new ArrayList over the map values, so adding or removing entries does not
	 * change the map.
	 */
	public List<WifiZone> getWifiZones() {
		List<WifiZone> listWifiZones = new ArrayList<WifiZone>(
				availableZones.values());

		return listWifiZones;
	}

	public WifiZone getZone(String zoneId) {
		return availableZones.get(zoneId);
	}

	public void setPersistenceListener(
			WifiZonePersistenceCallback persistence) {
		this.persistenceListener = persistence;
	}

	/**
	 * 
	 * @param listener
	 *            the listener to set for events i.e. changes made to the wifi
	 *            zones
	 */
	public void setWifiZoneChangedListener(WifiZoneChangeListener listener) {
		this.zoneChangedListener = listener;
	}

	/**
	 * Zones are restored before events start, so callbacks see the restored map. A null or empty
	 * restore keeps the current zones instead of clearing them.
	 */
	public void start() {
		// Restore current zones

		if (persistenceListener != null) {

			List<WifiZone> zones = persistenceListener.restore();
			if (zones != null && zones.size() > 0) {
				availableZones.clear();
				for (WifiZone wifiZone : zones) {
					availableZones.put(wifiZone.getId(), wifiZone);
				}
			}
		}

		// trigger listeners start and receive callbacks
		eventsManager.start();
	}

	/**
	 * Events are stopped first, then a snapshot of the zone map is handed to the persistence
	 * listener.
	 */
	public void stop() {
		eventsManager.stop();

		// Store list of available zones
		if (persistenceListener != null) {
			List<WifiZone> zones = new ArrayList<WifiZone>(
					availableZones.values());
			persistenceListener.store(zones);
		}
	}

}
