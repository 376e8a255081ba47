/*
 * Base element drawn over the map. Each instance takes a process-unique id from UUID when it is
 * built and starts visible. The map and layer manager are set later, when it is added, and the
 * layer manager is protected so subclasses can reach it.
 */
package com.kt.maps.overlay;

import com.kt.maps.GMap;
import com.kt.maps.internal.layer.LayerManager;
import com.kt.maps.internal.util.UUID;

/**
 * An element drawn over the map. Add it with {@link GMap#addOverlay(Overlay)}, which links it to
 * the map and its layer manager.
 */
public class Overlay {
	/**
	 * Fixed at construction; no two overlays in one process share it.
	 */
	private final int id = UUID.genId();
	private GMap map;
	protected LayerManager layerManager;
	private boolean visible = true;

	public Overlay() {
	}

	/**
	 * @return an id unique in the process.
	 */
	public int getId() {
		return id;
	}

	public void setMap(GMap map) {
		this.map = map;
	}

	/**
	 * @return the map this overlay was added to, or null.
	 */
	public GMap getMap() {
		return map;
	}

	public void setLayerManager(LayerManager layerManager) {
		this.layerManager = layerManager;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
