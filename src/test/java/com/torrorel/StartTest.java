package com.torrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import com.torrorel.control.UIDeviceListItemView;
import com.torrorel.control.UIMainActivity;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.service.DeviceFactory;

import org.junit.Test;

import standins.Devices;

/** J1 start and restore, J2 the main screen, J28 the list kept in core.ser. */
public class StartTest extends JobTest {

	@Test
	public void startsWithAnEmptyListWhenNothingIsSaved() {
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
		camera.destory();
		freshPhone();

		UIMainActivity main = startApp();
		ListView list = main.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		UIDeviceListItemView row = (UIDeviceListItemView) list.getChildAt(0);
		assertNotNull(row);
		assertEquals("Porch", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		waitFor("the row's preview to show a picture", () -> row.getProfile() != null
				&& ((Device) row.getProfile().getItem()).getChannels().get(0).snapshot() != null);
	}
}
