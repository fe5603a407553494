/*
 * Robolectric tests that drive UIMainActivity and UIConfigurateDeviceActivity through menu clicks,
 * row buttons and activity results. They check the outcome in three places: the laid-out list
 * rows, the profiles in Core, and the profiles read back from core.ser. Devices are reached at
 * Devices.address(port), and waitFor polls until background work such as type detection or saving
 * has caught up. startWith and restart rebuild the app from core.ser, so a test can check what
 * survives a restart. stopDevices runs after each test and inside restart, so every Device that an
 * earlier app instance made has destory called on it.
 */
package com.torrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrorel.control.UIConfigurateDeviceActivity;
import com.torrorel.control.UIDeviceListItemView;
import com.torrorel.control.UIDeviceViewFragment;
import com.torrorel.control.UIMainActivity;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.service.DeviceFactory;
import com.torrorel.view.ChannelView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standins.ApproNvr;
import standins.DLinkCamera;
import standins.Devices;
import standins.IsapNvr;

/** J3-J13 and J28: the list, the connection form, search, save and identify, row edit, delete, move. */
public class ConnectionJobsTest extends JobTest {

	@After
	public void stopDevices() {
		// Each profile's item is cast to Device; profiles with no item, such as a recorder that
		// was unreachable at start, are skipped.
		for (Profile profile : Core.getCoreInstance().getProfiles())
			if (profile.getItem() != null)
				((Device) profile.getItem()).destory();
	}

	/**
	 * Runs on an 800 by 480 dp landscape screen, where both the list fragment and the summary
	 * fragment are found.
	 */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void homeSlidesTheListInAndOut() {
		UIMainActivity main = startApp();
		View summary = main.getFragmentManager().findFragmentById(R.id.main_frag).getView();
		View list = main.getFragmentManager().findFragmentById(R.id.list_frag).getView();
		// the summary lies over the list, home slides it right by the list's width (at least 360)
		assertEquals(0, list.getX(), 0.5f);
		assertEquals(0, summary.getX(), 0.5f);
		assertTrue(summary.getWidth() >= list.getWidth());
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Advances the main looper's clock by a second, so the slide has ended before its position
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Math.max(list.getWidth(), 360), summary.getX(), 0.5f);
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, summary.getX(), 0.5f);
	}

	@Test
	public void editModeShowsTheRowEditorsAndTitlesTheMenuDone() throws Exception {
		UIMainActivity main = startWith("Porch", "Garden");
		MenuItem edit = shadowOf(main).getOptionsMenu().findItem(R.id.menu_edit);
		assertEquals(View.VISIBLE, rows(main).get(0).findViewById(R.id.bt_view).getVisibility());

		main.onOptionsItemSelected(edit);
		assertEquals("Done", edit.getTitle().toString());
		List<UIDeviceListItemView> rows = rows(main);
		for (int id : new int[] { R.id.bt_edit, R.id.bt_delete, R.id.ib_down })
			assertEquals(View.VISIBLE, rows.get(0).findViewById(id).getVisibility());
		for (int id : new int[] { R.id.bt_view, R.id.ib_camera, R.id.ib_up })
			assertEquals(View.INVISIBLE, rows.get(0).findViewById(id).getVisibility());
		// The last row shows up but not down, just as the first row shows down but not up.
		assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.ib_up).getVisibility());
		assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.ib_down).getVisibility());
		// the row previews hold still meanwhile: their views take no frames
		ChannelView preview = (ChannelView) ((ViewGroup) rows.get(0).getDeviceView().getChildAt(0)).getChildAt(0);
		// Missing from its channel's _channelViewers, so it is not among the views the channel
		// feeds.
		assertFalse(preview.getChannel()._channelViewers.contains(preview));

		main.onOptionsItemSelected(edit);
		assertEquals("Edit", edit.getTitle().toString());
		assertEquals(View.VISIBLE, rows(main).get(0).findViewById(R.id.bt_view).getVisibility());
		assertEquals(View.INVISIBLE, rows(main).get(0).findViewById(R.id.bt_edit).getVisibility());
		// leaving it without a change lets the row previews run again
		preview = (ChannelView) ((ViewGroup) rows(main).get(0).getDeviceView().getChildAt(0)).getChildAt(0);
		assertFalse(preview.getForzen());
		assertTrue(preview.getChannel()._channelViewers.contains(preview));
	}

	@Test
	public void addOpensTheFormAndRefusesTheSeventeenth() {
		UIMainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(UIConfigurateDeviceActivity.class.getName(), form.getComponent().getClassName());
		assertTrue(form.getBooleanExtra("PARAM_BOOL_CREATE_MODE", false));

		// With 16 profiles in Core the next add is refused, which puts the limit at 16.
		for (int i = 0; i < 16; i++)
			Core.getCoreInstance().addProfile(new Profile());
		// Clears the form started by the first click, so the assertNull below sees only what the
		// second click started.
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(R.id.menu_add);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		AlertDialog notice = dialog(R.string.msg_max_device_num_failed);
		assertEquals("Notice", shadowOf(notice).getTitle().toString());
	}

	@Test
	public void formReturnsWhatWasTypedOnSaveAndNothingOnCancel() {
		UIConfigurateDeviceActivity form = form(new Intent());
		assertEquals("Add Connection", ((TextView) form.findViewById(R.id.tv_addConnection)).getText().toString());
		assertEquals("admin", text(form, R.id.et_user));
		type(form, R.id.et_name, "Porch");
		type(form, R.id.et_address, "127.0.0.1:8080");
		type(form, R.id.et_user, "guest");
		type(form, R.id.et_password, "pw");
		Intent result = finish(form, R.id.menu_save);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Porch", result.getStringExtra("name"));
		// The destination joins user, password and address as user:password@address.
		assertEquals("guest:pw@127.0.0.1:8080", result.getStringExtra("destination"));
		// -9999 is what a form opened without PARAM_INT_PROFILE_ID hands back, and the same value
		// add passes for a new connection.
		assertEquals(-9999, result.getIntExtra("profile", 0));

		UIConfigurateDeviceActivity cancelled = form(new Intent());
		type(cancelled, R.id.et_name, "Porch");
		assertNull(finish(cancelled, android.R.id.home));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void searchListsTheDevicesNearbyAndATapFillsTheForm() throws Exception {
		startDiscovery();
		try {
			UIConfigurateDeviceActivity form = form(new Intent());
			// Typed before the tap, so the check below shows that choosing a found device clears
			// it.
			type(form, R.id.et_password, "pw");
			ListView found = form.findViewById(R.id.searchlist);
			// Discovery answers arrive while the test runs, so the list is polled until both
			// devices are in it.
			waitFor("two devices found", () -> found.getAdapter().getCount() == 2);
			View first = found.getAdapter().getView(0, null, found);
			assertEquals("Front door", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
			assertEquals("127.0.0.1:" + Devices.CAMERA_MJPEG, ((TextView) first.findViewById(android.R.id.content)).getText().toString());

			found.performItemClick(first, 0, 0);
			assertEquals("Front door", text(form, R.id.et_name));
			assertEquals("127.0.0.1:" + Devices.CAMERA_MJPEG, text(form, R.id.et_address));
			assertEquals("admin", text(form, R.id.et_user));
			assertEquals("", text(form, R.id.et_password));
		} finally {
			// Stopped in finally, so the fixed discovery ports are free for the next run even
			// after a failed assertion.
			devices.discovery.stop();
		}
	}

	@Test
	public void savingDetectsEachKindListsItsChannelsAndKeepsIt() throws Exception {
		// {port, detected type, channel class, channels}; NVRs first, as their channels come later
		Object[][] kinds = {
				{ Devices.NVR_312L, "DNR-312L", "Appro312LChannel", 9 },
				{ Devices.NVR_322L, "DNR-322L", "Appro322LChannel", 16 },
				{ Devices.NVR_2020, "DNR-2020-04P", "Appro2020Channel", 16 },
				{ Devices.NVR_2060, "DNR-2060-08P", "Dyna2060NVRChannel", 8 },
				{ Devices.NVR_ISAP, "ISAP-NVR", "iSapNVRChannel", 4 },
				{ Devices.CAMERA_H264, "DCS-5222L", "DLinkIPCameraChannel", 1 },
				{ Devices.CAMERA_MJPEG, "DCS-932L", "DLinkIPCameraChannelType2", 1 },
				{ Devices.CAMERA_MJPEG2, "DCS-942L", "DLinkIPCameraChannelType3", 1 },
				{ Devices.CAMERA_SIGNED, "DCS-6511B", "DLinkIPCameraChannelType5", 1 } };
		UIMainActivity main = startApp();
		List<Profile> profiles = Core.getCoreInstance().getProfiles();
		int channels = 0;
		for (Object[] kind : kinds) {
			// n is the profile count before this add, so the new profile lands at index n.
			int n = profiles.size();
			String type = (String) kind[1];
			add(main, type, Devices.address((Integer) kind[0]));
			// DCS cameras ask whether to send their setup; declining here keeps the test to
			// detection.
			if (type.startsWith("DCS"))
				dialog(R.string.msg_request_permission).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(type + " saved", () -> profiles.size() == n + 1 && profiles.get(n).getItem() != null
					&& saved().size() == n + 1);
			Device device = (Device) profiles.get(n).getItem();
			assertEquals(type, device.getType());
			channels += (Integer) kind[3];
			// Copied into an effectively final local so the lambda below can read it.
			int total = channels;
			// Four channels per summary page, rounded up: 9 channels give 3 pages, and 9 + 16 = 25
			// give 7.
			waitFor(type + "'s channels in the summary", () -> summaryPages(main) == (total + 3) / 4);
			assertEquals(kind[3], device.getChannels().size());
			assertEquals(kind[2], device.getChannels().get(0).getClass().getSimpleName());
			UIDeviceListItemView row = rows(main).get(n);
			assertEquals(type, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
			assertEquals(type, ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
			// The stored configuration names the detected type between type= and the next ';'.
			assertTrue(saved().get(n).contains("type=" + type + ";"));
		}
	}

	@Test
	public void aWrongPasswordOrAddressEndsInTheTimeoutNotice() throws Exception {
		UIMainActivity main = startApp();
		// Three failures end the same way, each in the timeout notice with nothing kept: a wrong
		// password, an address on port BASE + 99, and a recorder that lists no channels.
		add(main, "Porch", Devices.USER + ":wrong@127.0.0.1:" + Devices.CAMERA_MJPEG);
		dialog(R.string.connection_timeout).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add(main, "Porch", Devices.address(Devices.BASE + 99));
		dialog(R.string.connection_timeout).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// an iSap NVR that logs in but lists no channel is not kept either
		IsapNvr empty = new IsapNvr(Devices.BASE + 88, Devices.USER, Devices.PASSWORD, 0);
		empty.start();
		try {
			add(main, "Shed", Devices.address(Devices.BASE + 88));
			// Only waited for, not dismissed, since nothing but the count check runs after it.
			dialog(R.string.connection_timeout);
		} finally {
			empty.stop();
		}
		assertEquals(0, Core.getCoreInstance().getProfiles().size());
	}

	@Test
	public void agreeingSendsTheModelsSetupAndARebootingModelSaysSo() throws Exception {
		UIMainActivity main = startApp();
		add(main, "Hall", Devices.address(Devices.CAMERA_H264));
		// Agreeing makes the app send the camera's setup, which is checked below against the exact
		// video.cgi request the server recorded.
		dialog(R.string.msg_request_permission).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the camera saved", () -> saved().size() == 1);
		assertTrue(devices.cameraH264.requests().contains(
				"/config/video.cgi?profileid=2&resolution=640x352&codec=H264&framerate=5&bitrate=512"));

		add(main, "Stairs", Devices.address(Devices.CAMERA_REBOOT));
		dialog(R.string.msg_request_permission).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This model shows the reboot notice after its setup is sent, and it is saved all the
		// same.
		dialog(R.string.msg_auto_reboot);
		assertTrue(devices.cameraReboot.requests().contains(
				"/config/video.cgi?profileid=2&resolution=640x576&codec=H264&framerate=5&bitrate=512"));
		waitFor("the rebooting camera saved too", () -> saved().size() == 2);
	}

	@Test
	public void disagreeingChecksTheLoginAndRefusesAModelNotInTheTable() throws Exception {
		UIMainActivity main = startApp();
		add(main, "Porch", Devices.address(Devices.CAMERA_MJPEG));
		dialog(R.string.msg_request_permission).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the camera saved", () -> saved().size() == 1);
		// Declining still checks the login, seen as a request for the root path.
		assertTrue(devices.cameraMjpeg.requests().contains("/"));

		// A camera that reports the model DCS-0000, which type detection does not know.
		DLinkCamera unknown = new DLinkCamera(Devices.BASE + 89, Devices.USER, Devices.PASSWORD, "DCS-0000", "", 0);
		unknown.start();
		try {
			add(main, "Shed", Devices.address(Devices.BASE + 89));
			dialog(R.string.msg_request_permission).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			dialog(R.string.msg_detect_type_failed);
		} finally {
			unknown.stop();
		}
		assertEquals(1, Core.getCoreInstance().getProfiles().size());
	}

	@Test
	public void rowEditReplacesTheDeviceInItsProfile() throws Exception {
		UIMainActivity main = startWith("Porch");
		Profile profile = Core.getCoreInstance().getProfile(0);
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		rows(main).get(0).findViewById(R.id.bt_edit).performClick();
		// The form is built from the very Intent the main activity started, so it opens on that
		// profile's values.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		UIConfigurateDeviceActivity form = form(request);
		assertEquals("Edit Connection", ((TextView) form.findViewById(R.id.tv_addConnection)).getText().toString());
		assertEquals("Porch", text(form, R.id.et_name));
		assertEquals("127.0.0.1:" + Devices.CAMERA_MJPEG, text(form, R.id.et_address));
		assertEquals(Devices.USER, text(form, R.id.et_user));
		assertEquals(Devices.PASSWORD, text(form, R.id.et_password));

		type(form, R.id.et_name, "Garage");
		type(form, R.id.et_address, "127.0.0.1:" + Devices.CAMERA_MJPEG2);
		Intent result = finish(form, R.id.menu_save);
		// Hands the form's answer to the main activity as the result of its request.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		dialog(R.string.msg_request_permission).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the new camera in the same profile", () -> saved().get(0).contains("type=DCS-942L;"));
		assertEquals(1, Core.getCoreInstance().getProfiles().size());
		// The Profile object fetched before the edit now holds the new Device, so the edit
		// replaced the item in place.
		assertEquals("Garage", ((Device) profile.getItem()).getName());
		assertEquals("Garage", ((TextView) rows(main).get(0).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void editingAConnectionStoredWithTheHttpPrefixSavesAPlainAddress() throws Exception {
		Profile profile = new Profile();
		profile.setItem(new DeviceFactory(null).createDevice("name=Porch;type=DCS-932L;host=http://"
				+ Devices.address(Devices.CAMERA_MJPEG) + ";uniqueid="));
		Core.getCoreInstance().addProfile(profile);
		// PARAM_INT_PROFILE_ID 0 opens the form on the profile just added.
		UIConfigurateDeviceActivity form = form(new Intent().putExtra("PARAM_INT_PROFILE_ID", 0));
		assertEquals("127.0.0.1:" + Devices.CAMERA_MJPEG, text(form, R.id.et_address));
		assertEquals(Devices.PASSWORD, text(form, R.id.et_password));
		assertEquals(Devices.address(Devices.CAMERA_MJPEG), finish(form, R.id.menu_save).getStringExtra("destination"));
	}

	@Test
	public void rowDeleteRemovesTheConnection() throws Exception {
		UIMainActivity main = startWith("Porch", "Garden");
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		rows(main).get(0).findViewById(R.id.bt_delete).performClick();
		// The deletion is written to core.ser at once, with no save step in the test.
		assertEquals(List.of("Garden"), names(main));
		assertEquals(1, saved().size());
		assertTrue(saved().get(0).startsWith("name=Garden;"));
	}

	@Test
	public void deletingARowAboveARecorderThatWasOffAtStartKeepsTheList() throws Exception {
		IsapNvr off = new IsapNvr(Devices.BASE + 88, Devices.USER, Devices.PASSWORD, 1);
		off.start();
		DeviceFactory factory = new DeviceFactory(null);
		for (String config : new String[] { "name=Porch;type=DCS-932L;host=" + Devices.address(Devices.CAMERA_MJPEG),
				"name=Shed;type=ISAP-NVR;host=" + Devices.address(Devices.BASE + 88) }) {
			Profile profile = new Profile();
			profile.setItem(factory.createDevice(config + ";uniqueid="));
			Core.getCoreInstance().addProfile(profile);
		}
		Core.getCoreInstance().save(context());
		// Stopped after saving and before the restart, so the restored recorder cannot be reached
		// when the app starts.
		off.stop();
		UIMainActivity main = restart();
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		rows(main).get(0).findViewById(R.id.bt_delete).performClick();
		// the recorder's row, empty as it has no device, takes the first place
		assertEquals(List.of(""), names(main));
	}

	@Test
	public void recordersSavedWithTheSchemeReachTheirDevice() throws Exception {
		Object[][] nvrs = { { "DNR-312L", Devices.NVR_312L, devices.nvr312L }, { "DNR-322L", Devices.NVR_322L, devices.nvr322L },
				{ "DNR-2020-04P", Devices.NVR_2020, devices.nvr2020 } };
		for (Object[] nvr : nvrs) {
			ApproNvr device = (ApproNvr) nvr[2];
			int before = device.requests().size();
			Profile profile = new Profile();
			profile.setItem(new DeviceFactory(null).createDevice("name=Recorder;type=" + nvr[0] + ";host=http://"
					+ Devices.address((Integer) nvr[1]) + ";uniqueid="));
			Core.getCoreInstance().addProfile(profile);
			// lastIndexOf >= before means a /live/getid request arrived after this profile was
			// added: with before = 5, a request at index 5 passes, while no request at all gives
			// -1 and the wait goes on.
			waitFor(nvr[0] + "'s live stream", () -> device.requests().lastIndexOf("/live/getid") >= before);
		}
	}

	@Test
	public void rowUpAndDownReorderTheList() throws Exception {
		UIMainActivity main = startWith("Porch", "Garden", "Shed");
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		// From Porch, Garden, Shed: up on row 2 swaps rows 2 and 1, then down on row 0 swaps rows
		// 0 and 1.
		rows(main).get(2).findViewById(R.id.ib_up).performClick();
		assertEquals(List.of("Porch", "Shed", "Garden"), names(main));
		rows(main).get(0).findViewById(R.id.ib_down).performClick();
		assertEquals(List.of("Shed", "Porch", "Garden"), names(main));
		// The first stored entry shows the new order was written to core.ser too.
		assertTrue(saved().get(0).startsWith("name=Shed;"));
	}

	@Test
	public void changesMadeOnTheScreensComeBackAfterARestart() throws Exception {
		UIMainActivity main = startWith("Porch", "Garden");
		// Traced: adding gives Porch, Garden, Shed; up on row 2 gives Porch, Shed, Garden;
		// deleting row 0 leaves Shed, Garden.
		add(main, "Shed", Devices.address(Devices.NVR_322L));
		waitFor("the recorder saved", () -> saved().size() == 3);
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		rows(main).get(2).findViewById(R.id.ib_up).performClick();
		rows(main).get(0).findViewById(R.id.bt_delete).performClick();

		main = restart();
		assertEquals(List.of("Shed", "Garden"), names(main));
		assertEquals("DNR-322L", ((TextView) rows(main).get(0).findViewById(R.id.tv_type)).getText().toString());
	}

	/** Saves one camera connection per name in core.ser, then starts the app, which restores them. */
	private UIMainActivity startWith(String... names) throws Exception {
		// DeviceFactory(null) builds each Device straight from a stored configuration string.
		DeviceFactory factory = new DeviceFactory(null);
		for (String name : names) {
			Profile profile = new Profile();
			profile.setItem(factory.createDevice("name=" + name + ";type=DCS-932L;host="
					+ Devices.address(Devices.CAMERA_MJPEG) + ";uniqueid="));
			Core.getCoreInstance().addProfile(profile);
		}
		// Written to core.ser before the restart, which reads it back.
		Core.getCoreInstance().save(context());
		return restart();
	}

	private UIMainActivity restart() throws Exception {
		// The current devices are ended first, then freshPhone runs before the app starts again.
		stopDevices();
		freshPhone();
		return startApp();
	}

	/** menu_add, then the connection form's answer on save (J5, J6). */
	private static void add(UIMainActivity main, String name, String destination) {
		shadowOf(main).clickMenuItem(R.id.menu_add);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// -9999 as profile, the same value the form returns for a new connection.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("name", name)
				.putExtra("destination", destination).putExtra("profile", -9999));
	}

	private static UIConfigurateDeviceActivity form(Intent intent) {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(UIConfigurateDeviceActivity.class, intent).setup().get();
	}

	/** Leaves the form by this menu item and returns what it hands back. */
	private static Intent finish(UIConfigurateDeviceActivity form, int item) {
		shadowOf(form).clickMenuItem(item);
		// Polled, so a form that closes some time after the click still yields its result.
		waitFor("the form to close", form::isFinishing);
		// null when the form set no result Intent, as when it is left by home.
		return shadowOf(form).getResultIntent();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list rows as laid out now. */
	private static List<UIDeviceListItemView> rows(UIMainActivity main) {
		ListView list = main.findViewById(android.R.id.list);
		// Measured unspecified and laid out 100000 px tall, so the ListView makes a child for
		// every item and not only for those a real screen would show.
		list.measure(0, 0);
		list.layout(0, 0, 480, 100000);
		List<UIDeviceListItemView> rows = new ArrayList<UIDeviceListItemView>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add((UIDeviceListItemView) list.getChildAt(i));
		return rows;
	}

	private static List<String> names(UIMainActivity main) {
		List<String> names = new ArrayList<String>();
		for (UIDeviceListItemView row : rows(main))
			names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		return names;
	}

	/** Pages of the 2x2 summary grid. */
	private static int summaryPages(UIMainActivity main) {
		UIDeviceViewFragment summary = (UIDeviceViewFragment) main.getFragmentManager().findFragmentById(R.id.main_frag);
		// 0 until the summary has an adapter.
		return summary.getDeviceView().getAdapter() == null ? 0 : summary.getDeviceView().getAdapter().getCount();
	}

	/** The connections in core.ser, each as its stored configuration. */
	private static List<String> saved() {
		List<String> configs = new ArrayList<String>();
		// Read straight from the file, so it shows what a restart would restore rather than what
		// Core holds in memory.
		try (ObjectInputStream in = new ObjectInputStream(context().openFileInput("core.ser"))) {
			for (Profile profile : ((Core) in.readObject()).getProfiles())
				configs.add(profile.getStoredConfigs());
		} catch (IOException | ClassNotFoundException e) {
			// not written yet
		}
		return configs;
	}

	/** Waits for the dialog showing this message. */
	private static AlertDialog dialog(int message) {
		String text = context().getString(message);
		AlertDialog[] found = new AlertDialog[1];
		waitFor("the dialog \"" + text + "\"", () -> {
			// A later match overwrites an earlier one, so the last shown dialog with this message
			// is returned; String.valueOf turns a missing message into "null", so a dialog without
			// one does not match.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	/** The discovery ports are fixed: waits while another run holds them (up to two minutes). */
	private void startDiscovery() throws InterruptedException {
		// The loop's update step sleeps 100 ms between attempts, for up to 120000 ms in all.
		for (long end = System.currentTimeMillis() + 120000;; Thread.sleep(100)) {
			try {
				devices.discovery.start();
				return;
			} catch (IOException e) {
				// Stopped after a failed start, so anything it did bind is let go before the next
				// try.
				devices.discovery.stop();
				assertTrue("the discovery ports stay taken", System.currentTimeMillis() < end);
			}
		}
	}
}
