/*
 * Drives the full-screen channel view and the main screen's summary against the local servers.
 * connect saves a connection to Core and waits until the device reports its channels, and @After
 * tears every connection down. Helpers find the ChannelView showing a channel inside the pager's
 * pages and tell live video apart by the decoded bitmap's size. They also build raw MotionEvents
 * for taps and pinches, and read the server request logs, after a count taken before an action, to
 * see what the app sent.
 */
package com.torrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.torrorel.control.UIDeviceView;
import com.torrorel.control.UIDeviceViewActivity;
import com.torrorel.control.UIDeviceViewFragment;
import com.torrorel.control.UIMainActivity;
import com.torrorel.model.AudioPlayer;
import com.torrorel.model.Channel;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.service.DeviceFactory;
import com.torrorel.view.ChannelView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;

import standins.Devices;

/**
 * The full-screen live view and what it offers: J14 open from a row, J16 double tap in the summary,
 * J17 live video of every device kind, paging, tap, pinch; J18 PTZ; J19 camera commands; J15, J20
 * snapshots; J21 mail; J23 sound; J27 leave.
 */
public class LiveViewJobsTest extends JobTest {
	/**
	 * Every device connect creates, in creation order, so disconnect can call destory on each. The
	 * every-kind test also calls disconnect itself between kinds, which is why the list is cleared
	 * afterwards.
	 */
	private final List<Device> connected = new ArrayList<Device>();

	@After
	public void disconnect() {
		for (Device device : connected)
			device.destory();
		connected.clear();
	}

	/** A saved connection to the stand-in at port, of the type the form's detection gives. */
	private Device connect(String type, int port, int channels) {
		// Builds the device from a semicolon-separated key=value description. For type T on port p
		// that is "name=T;type=T;host=" + Devices.address(p) + ";uniqueid=", so the name repeats
		// the type and uniqueid is empty.
		Device device = new DeviceFactory(null).createDevice("name=" + type + ";type=" + type + ";host="
				+ Devices.address(port) + ";uniqueid=");
		// Recorded before the wait, so a timed-out connection is still torn down by @After.
		connected.add(device);
		Profile profile = new Profile();
		profile.setItem(device);
		Core.getCoreInstance().addProfile(profile);
		// The expected count is per kind: 1 for each camera in the table, and 4 to 16 for the
		// recorders. Waiting here means the UI opens on a device that already has all its
		// channels.
		waitFor(type + " channels", () -> device.getChannels().size() == channels);
		return device;
	}

	/** A row of the main screen's list. */
	private static View row(UIMainActivity main, int index) {
		// Robolectric does not lay views out. Measuring and laying the list out in a 480x800 frame
		// makes it create its row children; without this, getChildAt returns null.
		ListView list = main.findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// The index counts visible children, so it equals the list position only while the list is
		// scrolled to its top.
		return list.getChildAt(index);
	}

	/** J14: the row's View button opens the full-screen view. */
	private static UIDeviceViewActivity openFromRow(UIMainActivity main, int index) {
		row(main, index).findViewById(R.id.bt_view).performClick();
		return follow(main);
	}

	private static UIDeviceViewActivity follow(UIMainActivity main) {
		// Fails unless the last started activity is the full-screen view, then builds that
		// activity from the same intent so whatever the intent carries reaches it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UIDeviceViewActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(UIDeviceViewActivity.class, next).setup().get();
	}

	private static UIDeviceView pager(android.app.Activity activity) {
		// Used for both activities: the main screen's fragment in main_frag holds the summary
		// pager, and the full view's holds the full-screen pager.
		return ((UIDeviceViewFragment) activity.getFragmentManager().findFragmentById(R.id.main_frag)).getDeviceView();
	}

	/** The ChannelView that shows the given channel, among the views of the pages the pager holds. */
	private static ChannelView viewOf(View view, Channel channel) {
		// Depth-first search that matches by identity of the Channel object, not by equality.
		if (view instanceof ChannelView && ((ChannelView) view).getChannel() == channel)
			return (ChannelView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ChannelView found = viewOf(((ViewGroup) view).getChildAt(i), channel);
				if (found != null)
					return found;
			}
		}
		// Null when no page holding that channel has been created under this view yet. Callers
		// feed the result to showsVideo, which then reports false.
		return null;
	}

	private static ChannelView shown(UIDeviceView pager) {
		// In the full view each page holds one channel; the summary's current page holds four, and
		// this takes the first.
		return viewOf(pager, pager.getCurrentChannels().get(0));
	}

	/** A picture of the stand-ins' size (320x240) decoded into the view; the no-signal picture is 160x120. */
	private static boolean showsVideo(ChannelView view) {
		Bitmap b = picture(view);
		return b != null && b.getWidth() == 320 && b.getHeight() == 240;
	}

	private static Bitmap picture(ChannelView view) {
		// A null view or a drawable that is not a bitmap gives null, so polling keeps waiting
		// instead of throwing.
		Drawable d = view == null ? null : view.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static MotionEvent touch(long down, long at, int action, float... xs) {
		// One pointer per x coordinate, with ids 0, 1 and so on, all at y 200. The xs array's
		// length is the pointer count passed to obtain.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, at, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void doubleTap(View view) {
		// The two presses last 50 ms each. The second starts 100 ms after the first ends, inside
		// the platform's default double-tap window of 40 to 300 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100));
		view.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100));
		view.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100));
		view.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, 100));
	}

	private static void pinchOut(View view) {
		long t = SystemClock.uptimeMillis();
		// ACTION_POINTER_DOWN carrying pointer index 1 in the bits above
		// ACTION_POINTER_INDEX_SHIFT, which marks the second finger going down.
		int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The finger gap grows from 200 px (100 and 300) to 220, 300 and then 380 px, which a
		// scale detector reads as a pinch out. Every event keeps down time t because it is one
		// gesture.
		view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100));
		view.dispatchTouchEvent(touch(t, t + 10, second, 100, 300));
		view.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 90, 310));
		view.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 50, 350));
		view.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_MOVE, 10, 390));
	}

	/** What a stand-in received after the first skip requests. */
	private static List<String> since(List<String> requests, int skip) {
		// Callers read the size before acting, so only requests made after the action count. skip
		// must not exceed the list's size.
		return requests.subList(skip, requests.size());
	}

	/** The pictures saved so far. */
	private static File[] pictures() {
		// listFiles gives null when the directory does not exist yet, which is counted here as no
		// pictures.
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		return files == null ? new File[0] : files;
	}

	private static boolean isStandInPicture(File file) {
		// Only a decoded 320x240 frame from the servers counts, so a saved no-signal picture
		// fails.
		Bitmap b = BitmapFactory.decodeFile(file.getPath());
		return b != null && b.getWidth() == 320 && b.getHeight() == 240;
	}

	/**
	 * The AudioPlayer a channel holds (it makes one only when it has none), remembering the loudest
	 * sample it plays; Robolectric's AudioTrack reports byte writes only, not the short ones.
	 */
	private static class Speaker extends AudioPlayer {
		/**
		 * Written on whichever thread plays audio and polled by the test thread in waitFor. The
		 * sound test also resets it to 0.
		 */
		volatile int loudest;

		Speaker(Channel channel) throws Exception {
			super(4096);
			// Puts this player into the channel's _audioPlayer field before any view opens, so
			// playback reaches this override.
			Field player = Channel.class.getDeclaredField("_audioPlayer");
			player.setAccessible(true);
			player.set(channel, this);
		}

		@Override
		public void write(short[] pcm, int count, int rate, int bits, int channels) {
			// Peak of absolute sample values. Because the result is an int, Short.MIN_VALUE gives
			// 32768 without overflow.
			for (int i = 0; i < count; i++)
				loudest = Math.max(loudest, Math.abs(pcm[i]));
			super.write(pcm, count, rate, bits, channels);
		}

		@Override
		public void write(byte[] pcm, int count, int rate, int bits, int channels) {
			for (int i = 0; i + 1 < count; i += 2)
				loudest = Math.max(loudest, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
			super.write(pcm, count, rate, bits, channels);
		}
	}

	private static int icon(View button) {
		// The resource id the drawable was inflated from, or 0 without a drawable, to compare with
		// R.drawable ids.
		Drawable d = ((android.widget.ImageView) button).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void showsLiveVideoOfEveryDeviceKindInTheFullView() throws Exception {
		// Each row holds the type string, the server's port, and the channel count connect must
		// wait for.
		Object[][] kinds = {
				{ "DCS-5222L", Devices.CAMERA_H264, 1 },
				{ "DCS-932L", Devices.CAMERA_MJPEG, 1 },
				{ "DCS-942L", Devices.CAMERA_MJPEG2, 1 },
				{ "DCS-6511B", Devices.CAMERA_SIGNED, 1 },
				{ "DNR-312L", Devices.NVR_312L, 9 },
				{ "DNR-322L", Devices.NVR_322L, 16 },
				{ "DNR-2020-04P", Devices.NVR_2020, 16 },
				{ "DNR-2060-08P", Devices.NVR_2060, 8 },
				{ "ISAP-NVR", Devices.NVR_ISAP, 4 },
		};
		for (Object[] kind : kinds) {
			// @Before runs once per test, so every kind resets the servers and Core itself. The
			// new device is then the only profile, shown in row 0.
			freshPhone();
			Device device = connect((String) kind[0], (Integer) kind[1], (Integer) kind[2]);
			UIDeviceView pager = pager(openFromRow(startApp(), 0));
			// Identity check that the first page belongs to the device just connected.
			assertTrue(pager.getCurrentChannels().get(0).getDevice() == device);
			waitFor(kind[0] + " video in the full view", () -> showsVideo(shown(pager)));
			// Destroys and clears this kind's device before the next row, leaving nothing for
			// @After.
			disconnect();
		}
	}

	@Test
	public void doubleTapInTheSummaryOpensThatChannelFullScreen() throws Exception {
		Device nvr = connect("DNR-312L", Devices.NVR_312L, 9);
		UIMainActivity main = startApp();
		UIDeviceView summary = pager(main);
		// The summary page is ready once it holds four channels; before that, viewOf may not find
		// the third channel.
		waitFor("the summary", () -> summary.getCurrentChannels() != null && summary.getCurrentChannels().size() == 4);
		Channel third = nvr.getChannels().get(2);
		doubleTap(viewOf(summary, third));

		// The double tap must start the full view directly from the main screen, opened on the
		// tapped channel, index 2.
		UIDeviceView pager = pager(follow(main));
		assertTrue(pager.getCurrentChannels().get(0) == third);
		waitFor("CH3 in the full view", () -> showsVideo(shown(pager)));
	}

	@Test
	public void pagesChannelsShowsControlsOnTapAndZoomsOnPinch() throws Exception {
		Device nvr = connect("DNR-312L", Devices.NVR_312L, 9);
		UIDeviceViewActivity view = openFromRow(startApp(), 0);
		UIDeviceView pager = pager(view);
		View ptPanel = view.findViewById(R.id.pt_panel);
		View zPanel = view.findViewById(R.id.z_panel);
		// Waits for the pan/tilt capability as well as the picture, because the tap below is
		// expected to show the PTZ panels only for a capable channel.
		waitFor("CH1 and its PTZ", () -> showsVideo(shown(pager)) && nvr.getChannels().get(0).capableOf("pt"));

		// a tap on CH1, which has PTZ, shows the pan/tilt and zoom buttons and the action bar
		assertEquals(View.INVISIBLE, ptPanel.getVisibility());
		shown(pager).performClick();
		assertEquals(View.VISIBLE, ptPanel.getVisibility());
		assertEquals(View.VISIBLE, zPanel.getVisibility());
		assertTrue(view.getActionBar().isShowing());

		// the next page: CH2, live, without PTZ
		pager.setCurrentItem(1, false);
		// Paging without smooth scroll switches at once. The next checks show that only the shown
		// channel is active.
		assertTrue(pager.getCurrentChannels().get(0) == nvr.getChannels().get(1));
		waitFor("CH2", () -> showsVideo(shown(pager)));
		assertEquals(View.INVISIBLE, ptPanel.getVisibility());
		assertTrue(nvr.getChannels().get(1).isActive());
		assertFalse(nvr.getChannels().get(0).isActive());

		// two fingers apart zoom in, and a zoomed picture does not page
		ChannelView ch2 = shown(pager);
		// Once zoomed, the pager stops paging, so horizontal drags pan the picture instead of
		// turning pages.
		pinchOut(ch2);
		assertTrue(ch2.getIsZooming());
		assertFalse(pager.getPagingEnabled());
	}

	@Test
	public void pagingADnr2060ForwardBringsTheNewChannelsVideo() throws Exception {
		Device nvr = connect("DNR-2060-08P", Devices.NVR_2060, 8);
		UIDeviceView pager = pager(openFromRow(startApp(), 0));
		waitFor("CH1", () -> showsVideo(shown(pager)));

		// CH1 is let go before CH6 takes the shared session: it must stay, or come back, for CH6
		pager.setCurrentItem(5, false);
		// Index 5 is CH6. Jumping there from CH1 hands the shared session from one channel to
		// another.
		assertTrue(pager.getCurrentChannels().get(0) == nvr.getChannels().get(5));
		waitFor("CH6", () -> showsVideo(shown(pager)));
		Thread.sleep(1000);
		// The one-second pause, then a fixed copy of the current frame, make the wait below prove
		// that new frames keep arriving rather than just one.
		Bitmap frame = picture(shown(pager)).copy(Bitmap.Config.ARGB_8888, false);
		waitFor("CH6 still streaming", () -> !frame.sameAs(picture(shown(pager))));
	}

	@Test
	public void ptzButtonsReachTheCameraAndTheRecorder() throws Exception {
		Device camera = connect("DCS-5222L", Devices.CAMERA_H264, 1);
		waitFor("the camera's PTZ capability", () -> camera.getChannels().get(0).capableOf("pt"));
		UIDeviceViewActivity view = openFromRow(startApp(), 0);
		shown(pager(view)).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.pt_panel).getVisibility());
		// Requests already logged, such as those from connecting, are skipped by since.
		int before = devices.cameraH264.requests().size();
		view.findViewById(R.id.channel_up).performClick();
		view.findViewById(R.id.channel_zoom_up).performClick();
		view.findViewById(R.id.channel_middle).performClick();
		// containsAll checks that all three requests were sent, in any order and alongside any
		// others.
		waitFor("the camera's PTZ requests", () -> since(devices.cameraH264.requests(), before).containsAll(Arrays.asList(
				"/cgi/ptdc.cgi?command=set_relative_pos&posX=0.0&posY=10.0",
				"/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.1", "/config/ptz_home.cgi")));

		// Second part: the same up button on a recorder must produce the recorder's own PTZ
		// request. freshPhone resets Core so the recorder is the only row.
		view.finish();
		freshPhone();
		connect("DNR-312L", Devices.NVR_312L, 9);
		view = openFromRow(startApp(), 0);
		int before2 = devices.nvr312L.requests().size();
		view.findViewById(R.id.channel_right).performClick();
		waitFor("the recorder's PTZ request", () -> since(devices.nvr312L.requests(), before2)
				.contains("/config/ptzdirection?avdevid=0&direction=3&speed=5&type=0"));
	}

	@Test
	public void commandSubmenuReachesTheCamera() throws Exception {
		Device camera = connect("DCS-5222L", Devices.CAMERA_H264, 1);
		Channel channel = camera.getChannels().get(0);
		// The menu is built once below, so the three presets and the pan/tilt capability must be
		// known first.
		waitFor("the camera's presets", () -> channel.availableCommands().size() == 3 && channel.capableOf("pt"));
		UIDeviceViewActivity view = openFromRow(startApp(), 0);
		// A bare MenuBuilder filled through onCreatePanelMenu reproduces the options menu the
		// platform would build for the activity.
		MenuBuilder menu = new MenuBuilder(view);
		view.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem more = menu.findItem(R.id.menu_more);
		assertTrue(more.isVisible());
		// Opening the more item prepares its submenu before its items are read.
		menu.performIdentifierAction(R.id.menu_more, 0);
		MenuBuilder commands = (MenuBuilder) more.getSubMenu();
		List<String> titles = new ArrayList<String>();
		int before = devices.cameraH264.requests().size();
		// Each item is clicked as soon as its title is read, so all six commands are sent in one
		// pass.
		for (int i = 0; i < commands.size(); i++) {
			titles.add(commands.getItem(i).getTitle().toString());
			assertTrue(commands.getItem(i).isEnabled());
			commands.performItemAction(commands.getItem(i), 0);
		}
		// Sorted so the assertion does not depend on the order the menu adds items in.
		titles.sort(null);
		assertEquals(Arrays.asList("Digital Output", "Door", "Home", "Patrol Once", "Preset Tour Once", "Reset PTZ"), titles);
		waitFor("the camera's commands", () -> since(devices.cameraH264.requests(), before).containsAll(Arrays.asList(
				"/config/io.cgi?out1=on", "/cgi/ptdc.cgi?command=pan_patrol", "/cgi/ptdc.cgi?command=user_patrol",
				"/config/ptz_home.cgi", "/config/ptz_preset.cgi?act=go&name=Home", "/config/ptz_preset.cgi?act=go&name=Door",
				"/config/notify.cgi")));
		// the output is on now, and the switch shows it
		menu.performIdentifierAction(R.id.menu_more, 0);
		// After the submenu is reopened, only the Digital Output item is checked, since it was
		// switched on above.
		for (int i = 0; i < commands.size(); i++)
			assertEquals(commands.getItem(i).getTitle().equals("Digital Output"), commands.getItem(i).isChecked());
	}

	@Test
	public void rowCameraIconSavesThePicture() throws Exception {
		Device camera = connect("DCS-932L", Devices.CAMERA_MJPEG, 1);
		UIMainActivity main = startApp();
		// The row's camera icon saves the channel's snapshot, so one must exist before the click.
		waitFor("the row's picture", () -> camera.getChannels().get(0).snapshot() != null);
		// Proves the picture below comes from this click and not from an earlier save.
		assertEquals(0, pictures().length);
		row(main, 0).findViewById(R.id.ib_camera).performClick();
		waitFor("the saved picture", () -> pictures().length == 1);
		assertTrue(isStandInPicture(pictures()[0]));
	}

	@Test
	public void viewMenuSavesThePictureAndMailsIt() throws Exception {
		connect("DCS-942L", Devices.CAMERA_MJPEG2, 1);
		UIDeviceViewActivity view = openFromRow(startApp(), 0);
		waitFor("video", () -> showsVideo(shown(pager(view))));
		// The menu's camera item saves a picture just as the row's icon does.
		shadowOf(view).clickMenuItem(R.id.menu_camera);
		waitFor("the saved picture", () -> pictures().length == 1);
		assertTrue(isStandInPicture(pictures()[0]));

		shadowOf(view).clickMenuItem(R.id.menu_email);
		// The chooser is started only after background work, so the test polls for it instead of
		// reading it at once.
		waitFor("the mail", () -> shadowOf(view).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// Mailing saved a second picture, and the attachment's path must decode to a server frame.
		assertEquals(2, pictures().length);
		assertTrue(isStandInPicture(new File(attached.getPath())));
	}

	@Test
	public void soundOfEveryCodecPlaysWhileOnAndStopsWhenOff() throws Exception {
		Device nvr = connect("DNR-312L", Devices.NVR_312L, 9);
		// channel index % 4 gives the stand-in's codec: PCM, G.711 A-law, G.711 u-law, AAC
		Speaker[] speakers = new Speaker[4];
		// Installed before the view opens, so each of the first four channels plays through its
		// own Speaker.
		for (int ch = 0; ch < 4; ch++)
			speakers[ch] = new Speaker(nvr.getChannels().get(ch));
		UIDeviceViewActivity view = openFromRow(startApp(), 0);
		UIDeviceView pager = pager(view);
		View sound = view.findViewById(R.id.media_sound);
		assertEquals(View.VISIBLE, view.findViewById(R.id.media_control_bar).getVisibility());
		sound.performClick();
		// The icon switches once the sound is on. After that, each page change must raise that
		// channel's peak above 4000, which checks each codec on its own.
		waitFor("the sound-on icon", () -> icon(sound) == R.drawable.sound_on);
		for (int ch = 0; ch < 4; ch++) {
			pager.setCurrentItem(ch, false);
			Speaker speaker = speakers[ch];
			waitFor("the tone of CH" + (ch + 1), () -> speaker.loudest > 4000);
		}

		sound.performClick();
		waitFor("the sound-off icon", () -> icon(sound) == R.drawable.sound_off);
		// The first pause lets audio already in flight finish before the peak is reset. Then one
		// second with no non-zero sample shows CH4, the current page, stopped.
		Thread.sleep(300);
		speakers[3].loudest = 0;
		Thread.sleep(1000);
		assertEquals(0, speakers[3].loudest);
	}

	@Test
	public void theScreenStaysOnOnlyWhileTheViewIsInFront() throws Exception {
		connect("DCS-932L", Devices.CAMERA_MJPEG, 1);
		UIMainActivity main = startApp();
		// views that earlier tests left open share the one lock: start as a fresh phone
		UIDeviceViewActivity.releaseWakeLock();
		row(main, 0).findViewById(R.id.bt_view).performClick();
		// Built step by step through its controller, so the test can pause, stop, restart and
		// resume it.
		ActivityController<UIDeviceViewActivity> view = Robolectric.buildActivity(UIDeviceViewActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// setup brought the view to the front, which must hold the latest wake lock. pause and
		// stop release it, and restart and resume take it again.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		view.pause().stop();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		view.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		view.pause().stop().destroy();
	}

	@Test
	public void homeTurnsTheSoundOffAndGoesBack() throws Exception {
		Device nvr = connect("DNR-312L", Devices.NVR_312L, 9);
		UIDeviceViewActivity view = openFromRow(startApp(), 0);
		// Turns sound on for the first page, channel 0.
		view.findViewById(R.id.media_sound).performClick();
		assertTrue(nvr.isSoundOn(0));
		// A RoboMenuItem with android.R.id.home imitates the action bar's up button. Every one of
		// the nine channels must end with sound off, not just the one that was on.
		view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		for (int ch = 0; ch < 9; ch++)
			assertFalse(nvr.isSoundOn(ch));
		assertTrue(view.isFinishing());
	}
}
