/*
 * Checks that map settings reach the engine by matching the "mapengine:" lines each call writes to
 * stderr. Three areas are covered: layer visibility, styles with the raw files they read, and font
 * and engine settings. NativeHelper file descriptors are checked by reading the described byte
 * range back through /proc. Every test uses a fresh map that has its surface ready.
 */
package com.kt.maps;

import static org.junit.Assert.*;

import com.kt.geom.model.Coord;
import com.kt.geom.model.UTMK;
import com.kt.maps.internal.NativeHelper;
import com.kt.maps.model.ResourceDescriptor;
import com.kt.maps.model.ResourceDescriptorFactory;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GMapStyleAndSettingsTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own ready map.
	 */
	private final GMap map = MapTestSupport.readyMap(new MapOptions());

	/**
	 * Fails with both the expected text and the whole log, which shows what the engine actually
	 * printed.
	 */
	private static void engine(String expected, Runnable action) {
		String log = MapTestSupport.stderrOf(action);
		assertTrue(expected + " in " + log, log.contains("mapengine: " + expected));
	}

	/** What the engine logs once it has read the whole raw resource. */
	private static String read(String raw) throws Exception {
		// The name loses everything from its first dot. For "com_kt_maps_style.json" the line ends
		// "from __res__/raw/com_kt_maps_style". The byte count is the real size of that file on
		// disk.
		return ": read " + Files.size(Paths.get("src/main/res/raw", raw)) + " bytes from __res__/raw/" + raw.replaceAll("\\..*", "");
	}

	/**
	 * fd holds a descriptor number, a start offset and a length. The bytes are read through
	 * /proc/self/fd, so this only works on Linux.
	 */
	private static String content(long[] fd) throws Exception {
		assertEquals(3, fd.length);
		try (RandomAccessFile f = new RandomAccessFile("/proc/self/fd/" + fd[0], "r")) {
			byte[] b = new byte[(int) fd[2]];
			f.seek(fd[1]);
			f.readFully(b);
			return new String(b, "UTF-8");
		}
	}

	@Test
	public void layerVisibilityPairs() {
		String[] names = {"LOW_BASE", "BASE", "ROAD", "BUILDING", "OVERLAY", "LOWLEVEL_LABEL", "LABEL", "NETWORK"};
		List<Consumer<Boolean>> set = Arrays.asList(map::setLowLevelLayerVisible, map::setBackgroundLayerVisible,
				map::setRoadLayerVisible, map::setBuildingLayerVisible, map::setOverlayLayerVisible,
				map::setLowLevelLabelLayerVisible, map::setLabelLayerVisible, map::setNetworkLayerVisible);
		List<BooleanSupplier> is = Arrays.asList(map::isLowLevelLayerVisible, map::isBackgroundLayerVisible,
				map::isRoadLayerVisible, map::isBuildingLayerVisible, map::isOverlayLayerVisible,
				map::isLowLevelLabelLayerVisible, map::isLabelLayerVisible, map::isNetworkLayerVisible);
		// Each pass hides one layer and checks that it alone reports false. The layer is shown
		// again before the next pass, so every pass starts with all eight visible.
		for (int i = 0; i < names.length; i++) {
			final int n = i;
			// The setter and getter lists follow the order of names, so setLowLevelLayerVisible is
			// expected to log LOW_BASE and setBackgroundLayerVisible BASE.
			engine("setLayerVisible false " + names[i], () -> set.get(n).accept(false));
			for (int j = 0; j < names.length; j++) {
				assertEquals(names[i] + " hidden, " + names[j], j != i, is.get(j).getAsBoolean());
			}
			set.get(i).accept(true);
		}
	}

	@Test
	public void stylesReachEngineAndItsFileReads() throws Exception {
		ResourceDescriptor def = ResourceDescriptorFactory.fromResource(R.raw.com_kt_maps_style);
		ResourceDescriptor other = ResourceDescriptorFactory.fromResource(R.raw.com_kt_maps_tpec_line);
		String readDef = read("com_kt_maps_style.json"), readOther = read("com_kt_maps_tpec_line.json");
		// Setting the default style resource logs setDefaultMapStyle, while any other resource
		// logs setStyle. Both lines carry the read of the full file.
		engine("setDefaultMapStyle" + readDef, () -> map.setStyle(def));
		engine("setStyle" + readOther, () -> map.setStyle(other));
		engine("setDefaultMapStyle" + readDef, map::setDefaultMapStyle);
		engine("animateStyle delay=300", () -> map.animateStyle(other, 300));
		// Without a delay argument, animateStyle uses 500.
		engine("animateStyle delay=500", () -> map.animateStyle(other));
		engine("animateStyle" + readOther, () -> map.animateStyle(other));
		engine("setStyleAndUpdateCurrentLayer" + readOther, () -> map.setStyleAndUpdateCurrentLayer(other));
		engine("resetStyle" + readDef, () -> map.resetStyleElement(def));
		// Floats are logged with two decimals, so 0.5f shows as 0.50 and 1.5f as 1.50.
		engine("applyStyleElement layer=1 type=2 rgb=10,20,30 alpha=0.50 width=1.50 range=7",
				() -> map.applyStyleElement(1, 2, 10, 20, 30, 0.5f, 1.5f, 7));
		engine("applyPolylineStyleElement layer=3 type=4 rgb=1,2,3 alpha=0.25 width=2.00 visible=1",
				() -> map.applyLineStyleElement(3, 4, 1, 2, 3, 0.25f, 2f, true));
		engine("applyPolygonStyleElement layer=5 type=6 rgb=7,8,9 alpha=1.00 visible=0",
				() -> map.applyPolygonStyleElement(5, 6, 7, 8, 9, 1f, false));
		engine("applyFontStyleElement type=1 border=2,3,4,0.50 fill=5,6,7,0.75 size=12 scale=1 width=1.00 visible=1",
				() -> map.applyFontStyleElement(1, 2, 3, 4, 0.5f, 5, 6, 7, 0.75f, 12, 1, 1f, true));
		ResourceDescriptor img = ResourceDescriptorFactory.fromResource(R.raw.com_kt_maps_image_spec);
		// setSyetemImage is called by its own spelling. One call logs two reads: the image spec
		// XML and the info style JSON.
		String log = MapTestSupport.stderrOf(() -> map.setSyetemImage(img, def));
		assertTrue(log, log.contains("setSystemImage image" + read("com_kt_maps_image_spec.xml")));
		assertTrue(log, log.contains("setSystemImage info" + readDef));
	}

	@Test
	public void fontModes() {
		// A new map starts in Normal, and Large2 adds 2 to the font size.
		assertEquals(GMap.FontMode.Normal, map.getCurrentFontMode());
		map.setFontMode(GMap.FontMode.Large2);
		assertEquals(GMap.FontMode.Large2, map.getCurrentFontMode());
		assertEquals(2, map.getCurrentAddedFontSize());
		// An explicit extra size switches the mode to UnDefine and keeps 5 as the added size.
		map.setUnDefineTypeFont(5);
		assertEquals(GMap.FontMode.UnDefine, map.getCurrentFontMode());
		assertEquals(5, map.getCurrentAddedFontSize());
	}

	@Test
	public void engineSettingsReachEngine() {
		Coord c = new UTMK(953900, 1952000);
		List<Coord> two = Arrays.asList(c, new UTMK(954000, 1952100));
		engine("setLanguage 6", () -> map.setLanguage(GMap.Language.ENGLISH));
		engine("addBuildingFocus points=1", () -> map.addBuildingFocus(c));
		// The plural forms send all the given points in one engine call, hence points=2.
		engine("addBuildingFocus points=2", () -> map.addBuildingFocuses(two));
		engine("removeBuildingFocus points=1", () -> map.removeBuildingFocus(c));
		engine("removeBuildingFocus points=2", () -> map.removeBuildingFocuses(two));
		engine("clearBuildingFocus", map::clearBuildingFocuses);
		engine("setBuilding3dEnabled 1", () -> map.setBuilding3dEnabled(true));
		engine("setBuilding3dMinZoom 15", () -> map.setBuilding3dMinZoom(15));
		// The distance is logged with one decimal and the scale range with two decimals, as
		// min..max.
		engine("applyPoiPath points=2 distance=100.0 scales=1.00..2.00", () -> map.applyPoiPath(two, 100, 1f, 2f));
		engine("cancelPoiPath", map::cancelPoiPath);
		engine("setMaxPoiCountInEntity 9", () -> map.setMaxPoiCountInEntity(9));
		engine("setMaxPoiDisplayZoom 12.50", () -> map.setMaxPoiDisplayZoom(12.5f));
		engine("setClientId app-1", () -> map.setClientId("app-1"));
		engine("setDriveMode 1", () -> map.setDriveMode(true));
		// doNotUseDriveMode and useDriveMode go through the same engine call as setDriveMode, with
		// 0 and 1.
		engine("setDriveMode 0", map::doNotUseDriveMode);
		engine("setDriveMode 1", map::useDriveMode);
		engine("applyOverlayLayerBirdView 1", () -> map.applyOverlayLayerBirdView(true));
		engine("clearImage", map::clearImage);
		engine("setVanishingPointX 0.250", () -> map.setVanishingPointX(0.25f));
	}

	@Test
	public void nativeHelperFileDescriptors() throws Exception {
		// A "__res__/raw/" name resolves to the app's raw resource, while a plain name resolves to
		// a test asset. Both descriptors must cover exactly the file's bytes.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/com_kt_maps_style.json")), "UTF-8"),
				content(NativeHelper.getFileDescriptor("__res__/raw/com_kt_maps_style.json")));
		assertEquals(new String(Files.readAllBytes(Paths.get("src/test/assets/stored.json")), "UTF-8"),
				content(NativeHelper.getFileDescriptor("stored.json")));
		// Null, a missing file, a directory and an asset named compressed.txt all give an empty
		// array rather than an exception.
		assertEquals(0, NativeHelper.getFileDescriptor(null).length);
		assertEquals(0, NativeHelper.getFileDescriptor("__res__/raw/no_such_file.json").length);
		assertEquals(0, NativeHelper.getFileDescriptor("__res__/raw").length);
		assertEquals(0, NativeHelper.getFileDescriptor("compressed.txt").length);
		// After destroyContext every lookup gives an empty array, whether by asset name or by
		// resource id.
		NativeHelper.destroyContext();
		assertEquals(0, NativeHelper.getFileDescriptor("stored.json").length);
		assertEquals(0, NativeHelper.getFileDescriptor(R.raw.com_kt_maps_style).length);
	}
}
