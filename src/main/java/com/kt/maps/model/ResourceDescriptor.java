/*
 * Immutable pair of a resource id and the path built for it; the path is null when the factory had
 * no context to resolve names.
 */
package com.kt.maps.model;

/**
 * An Android resource handed to the engine. The path has the form "__res__/&lt;type&gt;/&lt;name&gt;",
 * which NativeHelper opens.
 */
public class ResourceDescriptor {
	private final int resourceId;
	private final String path;

	public ResourceDescriptor(int resourceId, String path) {
		this.resourceId = resourceId;
		this.path = path;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getPath() {
		return path;
	}
}
