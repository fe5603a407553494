/*
 * Checks what the app shows when it starts. With no saved file it shows an empty list. A saved
 * camera connection is restored as a named row whose preview gets a picture. With file logging on,
 * onCreate starts DebugService, which then creates one log file in the folder its intent names.
 */
package com.torrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsalor.utils.SmartTool;
import com.torrorel.control.UIDeviceListItemView;
import com.torrorel.control.UIMainActivity;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.service.DebugService;
import com.torrorel.service.DeviceFactory;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import standins.Devices;

/** J1 start and restore, J2 the main screen, J29 logging to a file. */
public class StartTest extends JobTest {

	@Test
	public void startsWithAnEmptyListWhenNothingIsSaved() {
		// Removes the saved core, so the app has nothing to restore.
		context().deleteFile("core.ser");
		UIMainActivity main = startApp();
		ListView list = main.findViewById(android.R.id.list);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void restoresTheSavedConnectionAndShowsItsRow() throws Exception {
		Core core = Core.getCoreInstance();
		Device camera = new DeviceFactory(null).createDevice("name=Porch;type=DCS-932L;host="
				+ Devices.address(Devices.CAMERA_MJPEG) + ";uniqueid=");
		Profile profile = new Profile();
		profile.setItem(camera);
		core.addProfile(profile);
		core.save(context());
		// The camera is destroyed and the phone reset, so the row must come from the saved file
		// and not from the live object.
		camera.destory();
		freshPhone();

		UIMainActivity main = startApp();
		ListView list = main.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// A ListView creates its rows only when laid out; without this, getChildAt(0) would be
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		UIDeviceListItemView row = (UIDeviceListItemView) list.getChildAt(0);
		assertNotNull(row);
		assertEquals("Porch", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// The preview is ready once channel 0 of the restored device holds a snapshot.
		waitFor("the row's preview to show a picture", () -> row.getProfile() != null
				&& ((Device) row.getProfile().getItem()).getChannels().get(0).snapshot() != null);
	}

	@Test
	public void fileLoggingStartsTheLogServiceWhichOpensTheLogFile() {
		Application app = (Application) context();
		// The flag is static and read during onCreate; finally clears it again, so later tests do
		// not log to a file.
		SmartTool._isLog2File = true;
		try {
			app.onCreate();
		} finally {
			SmartTool._isLog2File = false;
		}
		Intent service = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
		assertEquals(DebugService.class.getName(), service.getComponent().getClassName());
		File directory = new File(service.getStringExtra("directory"));
		// Only create and startCommand run; the service is neither bound nor stopped.
		Robolectric.buildService(DebugService.class, service).create().startCommand(0, 1);
		waitFor("the log file", () -> {
			// Exactly one file with this prefix and the .log suffix is expected.
			String[] files = directory.list((dir, name) -> name.startsWith("JustConnect-") && name.endsWith(".log"));
			return files != null && files.length == 1;
		});
	}
}
