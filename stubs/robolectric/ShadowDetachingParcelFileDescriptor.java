package com.kt.maps.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host part for Robolectric, the Android host here: detachFd() of the framework needs libcore's
 * FileDescriptor owner calls, which the JDK lacks. As on a device, it hands the open descriptor to
 * the caller (the native engine, which closes it) and leaves the Java object no longer owning it,
 * its JDK cleanup unregistered so that collecting it closes nothing.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
	@RealObject
	private ParcelFileDescriptor self;

	/**
	 * Unlike Android's detachFd, which throws IllegalStateException once the descriptor is closed,
	 * this shadow never checks for a closed descriptor.
	 */
	@Implementation
	protected int detachFd() throws ReflectiveOperationException {
		FileDescriptor descriptor = self.getFileDescriptor();
		Field fd = FileDescriptor.class.getDeclaredField("fd");
		fd.setAccessible(true);
		int detached = fd.getInt(descriptor);
		fd.setInt(descriptor, -1);
		Method unregisterCleanup = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
		unregisterCleanup.setAccessible(true);
		unregisterCleanup.invoke(descriptor);
		return detached;
	}
}
