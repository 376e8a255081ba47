package com.kt.maps.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host part for Robolectric, the Android host here: detachFd() of the framework needs libcore's
 * FileDescriptor owner calls, which the JDK lacks. As on a device, it hands the open descriptor to
 * the caller (the native engine, which closes it) and leaves the Java object no longer owning it.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
	@RealObject
	private ParcelFileDescriptor self;

	@Implementation
	protected int detachFd() throws ReflectiveOperationException {
		FileDescriptor descriptor = self.getFileDescriptor();
		Field fd = FileDescriptor.class.getDeclaredField("fd");
		fd.setAccessible(true);
		int detached = fd.getInt(descriptor);
		fd.setInt(descriptor, -1);
		return detached;
	}
}
