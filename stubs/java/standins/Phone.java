/*
 * Stand-in for the phone: Robolectric plays it. Starts the device stand-ins, keeps two of them
 * as saved connections, launches TorroRelActivity, follows it to the main screen and writes a
 * screenshot of what it shows to target/screens/main.png.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torrorel.control.TorroRelActivity;
import com.torrorel.control.UIMainActivity;
import com.torrorel.model.Core;
import com.torrorel.model.Profile;
import com.torrorel.service.DeviceFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Phone {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Devices.start().discovery.start();
		Core core = Core.getCoreInstance();
		DeviceFactory factory = new DeviceFactory(null);
		for (String config : new String[] {
				"name=Porch;type=DCS-932L;host=" + Devices.address(Devices.CAMERA_MJPEG) + ";uniqueid=",
				"name=Recorder;type=DNR-312L;host=" + Devices.address(Devices.NVR_312L) + ";uniqueid=" }) {
			Profile profile = new Profile();
			profile.setItem(factory.createDevice(config));
			core.addProfile(profile);
		}
		core.save(RuntimeEnvironment.getApplication());

		Activity splash = Robolectric.buildActivity(TorroRelActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class, next).setup().visible().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File("target/screens/main.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen: " + file.getAbsolutePath());
	}
}
