/*
 * Drives an NVR's full-screen view and its playback screen under Robolectric against the test's
 * NVRs. Every test starts with openView, which clears saved state, adds one NVR profile and builds
 * the view activity. Some tests go through the collect screen's calendar and wheels; others skip
 * it with play, which hands the view a result intent in the collect screen's form. The tests then
 * watch the request log each NVR keeps (read through sentSince and jump) and the view's seekbar,
 * speed text and icons through waitFor. Text colours and drawable resource ids serve as what a
 * user sees, and PhoneSdCard reroutes FileUtils's /mnt/sdcard paths into the emulated external
 * storage folder.
 */
package com.torrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalsalor.ui.ImageButtonEx;
import com.jalsalor.ui.horizontalscrollview.CenterLockHorizontalScrollview;
import com.torrorel.control.UIDeviceViewActivity;
import com.torrorel.control.UIMainActivity;
import com.torrorel.control.UIPlaybackCollectActivity;
import com.torrorel.model.Core;
import com.torrorel.model.Device;
import com.torrorel.model.Profile;
import com.torrorel.model.sources.dnr.dlink.ApproClientDefines.PlaySpeedRate;
import com.torrorel.service.DeviceFactory;
import com.torrorel.service.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standins.ApproNvr;
import standins.Devices;

/** J24 recording, J25 choosing what to play back, J26 playback, J22 help, in the full-screen view of an NVR. */
@Config(shadows = PlaybackJobsTest.PhoneSdCard.class)
public class PlaybackJobsTest extends JobTest {
	/**
	 * Pattern of the PLAYBACK_START_TIME and PLAYBACK_END_TIME extras: year/month/day, then
	 * 24-hour time with seconds. play builds its extras with it, and the gear test compares the
	 * collect screen's result against it.
	 */
	private static final DateTimeFormatter RESULT_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/**
	 * Runs after every test and at the start of openView. Each profile's item is cast to Device,
	 * so a profile holding anything else would throw here.
	 */
	@After
	public void closeDevices() {
		for (Profile profile : Core.getCoreInstance().getProfiles())
			((Device) profile.getItem()).destory();
	}

	@Test
	public void recordingButtonTogglesTheNvrAndItsIconFollows() throws Exception {
		UIDeviceViewActivity view = openView("DNR-312L", Devices.NVR_312L, 9);
		ImageButtonEx record = view.findViewById(R.id.media_recording);
		ApproNvr nvr = devices.nvr312L;
		// The switch may start either way, so the test reads it first and expects the opposite
		// after one click.
		boolean was = nvr.recording();
		waitFor("the icon to show the NVR's state", () -> drawn(record.getDrawable()) == recordIcon(was));

		record.performClick();
		// Checked straight after the click, so the test expects the request to have been answered
		// by then. record=1 turns recording on and record=0 turns it off.
		assertEquals(!was, nvr.recording());
		assertTrue(nvr.requests().contains("/config/manrecord?record=" + (was ? 0 : 1)));
		// The icon follows only later, so the test waits rather than asserting.
		waitFor("the icon to follow the NVR", () -> drawn(record.getDrawable()) == recordIcon(!was));
	}

	@Test
	public void gearShowsRecordedDaysHoursAndMinutesAndPlayReturnsTheChosenSpan() throws Exception {
		UIDeviceViewActivity view = openView("DNR-2020-04P", Devices.NVR_2020, 16);
		ApproNvr nvr = devices.nvr2020;
		Intent gear = gear(view);
		// setup runs the activity through resume, which starts loading the month's recorded days
		// behind the waiting dialog that loaded waits on.
		UIPlaybackCollectActivity collect = Robolectric.buildActivity(UIPlaybackCollectActivity.class, gear).setup().get();
		loaded();
		LocalDate today = LocalDate.now();
		// The test NVR records on past days whose number ends in 2 or 7 (day % 5 == 2) and on
		// today, so those are this month's red days.
		assertEquals(recordedDays(nvr, today), markedDays(collect));
		// Next shows the following month, which has no recordings, so no day may be red.
		collect.findViewById(R.id.next).performClick();
		loaded();
		assertEquals(new TreeSet<>(), markedDays(collect));
		collect.findViewById(R.id.previous).performClick();
		loaded();
		collect.findViewById(R.id.previous).performClick();
		loaded();
		// Two taps back from next land on last month. Day 12 there always holds all three spans,
		// since 12 % 5 == 2 and the whole day lies in the past.
		LocalDate day = today.minusMonths(1).withDayOfMonth(12);
		assertEquals(day.format(DateTimeFormatter.ofPattern("yyyy - MMM", Locale.US)), ((TextView) collect.findViewById(R.id.title)).getText().toString());
		assertEquals(recordedDays(nvr, day), markedDays(collect));

		pickDay(collect, day);
		// The spans 8:00–9:29, 12:10–12:39 and 19:00–20:59 give the marked hours 8, 9, 12, 19 and
		// 20.
		TreeSet<Integer> hours = recordedHours(nvr, day);
		CenterLockHorizontalScrollview hourWheel = collect.findViewById(R.id.scrollview_hour);
		CenterLockHorizontalScrollview minuteWheel = collect.findViewById(R.id.scrollview_minute);
		// marked reports child indexes, so this also requires wheel index to equal the hour.
		assertEquals(hours, marked(hourWheel));

		pick(hourWheel, 12);
		// Only the 12:10–12:39 span touches hour 12, so minutes 10 to 39 must turn red. For
		// example, minute 745 of the day gives hour 12 and minute 25.
		TreeSet<Integer> minutes = new TreeSet<>();
		for (int minute : recordedMinutes(nvr, day))
			if (minute / 60 == 12)
				minutes.add(minute % 60);
		waitFor("the minutes of 12 o'clock to be marked", () -> marked(minuteWheel).equals(minutes));
		// Minute index 30 with interval index 1 must give 12:30 to 12:35 and 300 s, as the three
		// asserts below expect.
		pick(minuteWheel, 30);
		pick(collect.findViewById(R.id.scrollview_interval), 1);
		collect.findViewById(R.id.btn_play).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(collect).getResultCode());
		Intent chosen = shadowOf(collect).getResultIntent();
		assertEquals(day.atTime(12, 30).format(RESULT_TIME), chosen.getStringExtra("PLAYBACK_START_TIME"));
		assertEquals(day.atTime(12, 35).format(RESULT_TIME), chosen.getStringExtra("PLAYBACK_END_TIME"));
		assertEquals(300, chosen.getIntExtra("PLAYBACK_INTERVAL_TIME", 0));
	}

	@Test
	public void cancelReturnsNothingAndTheViewStaysLive() throws Exception {
		UIDeviceViewActivity view = openView("DNR-312L", Devices.NVR_312L, 9);
		Intent gear = gear(view);
		UIPlaybackCollectActivity collect = Robolectric.buildActivity(UIPlaybackCollectActivity.class, gear).setup().get();
		loaded();
		collect.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(collect).getResultCode());
		assertNull(shadowOf(collect).getResultIntent());

		// The collect activity was built on its own, so its result is handed to the view here,
		// with the same intent the view started.
		shadowOf(view).receiveResult(gear, Activity.RESULT_CANCELED, null);
		// A cancelled choice must leave the live media bar shown and the playback bar hidden.
		assertEquals(View.VISIBLE, view.findViewById(R.id.media_control_bar).getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.playback_control_bar).getVisibility());
	}

	@Test
	public void eachNvrPlaysTheChosenMinuteToItsEnd() throws Exception {
		// Rows of name, port, channel count and NVR, read by index below.
		Object[][] nvrs = { { "DNR-312L", Devices.NVR_312L, 9, devices.nvr312L }, { "DNR-322L", Devices.NVR_322L, 16, devices.nvr322L },
				{ "DNR-2020-04P", Devices.NVR_2020, 16, devices.nvr2020 } };
		for (Object[] model : nvrs) {
			UIDeviceViewActivity view = openView((String) model[0], (Integer) model[1], (Integer) model[2]);
			ApproNvr nvr = (ApproNvr) model[3];
			// Read before playing, so the wait below sees this playback's end and not an earlier
			// one.
			int ended = nvr.endedPlaybacks();
			// the last minute of a recording, played at the fastest speed
			LocalDateTime start = nvr.recordings().get(0)[1].withSecond(0);
			// One minute from the last whole minute of the first span. A span ending at 9:29:59
			// plays 9:29:00 to 9:30:00.
			play(view, start, 1);
			SeekBar seekbar = view.findViewById(R.id.playback_seekbar);
			waitFor(model[0] + " to play", () -> seekbar.getProgress() > 0);
			TextView speed = view.findViewById(R.id.tvSpeed);
			// Five taps from 1X step through every speed up to 32X, each awaited before the next
			// tap.
			for (String faster : new String[] { "2X", "4X", "8X", "16X", "32X" }) {
				view.findViewById(R.id.playback_speed_up).performClick();
				waitFor("the speed " + faster, () -> speed.getText().toString().equals(faster));
			}
			assertEquals(0, PlaySpeedRate.UnknownSpeedRate.getEventID());
			// The NVR counts a playback as ended only after the client closes the stream it
			// finished.
			waitFor(model[0] + " to end the playback", () -> nvr.endedPlaybacks() > ended);
			// At 32X one 250 ms tick of the NVR moves 8 s of recording, so the last frame may fall
			// up to 8 s short of 60. For example, frames come at :48 and :56, then :64 lies past
			// the recording and the end frame follows.
			assertTrue(model[0] + " at " + seekbar.getProgress(), seekbar.getProgress() >= 60 - 8);
		}
	}

	@Test
	public void aDeletedNvrStopsAskingItsRecordingMode() throws Exception {
		Object[][] nvrs = { { "DNR-312L", Devices.NVR_312L, 9, devices.nvr312L }, { "DNR-322L", Devices.NVR_322L, 16, devices.nvr322L },
				{ "DNR-2020-04P", Devices.NVR_2020, 16, devices.nvr2020 } };
		for (Object[] model : nvrs) {
			ApproNvr nvr = (ApproNvr) model[3];
			// Counts only the bare polling path; the toggle's requests carry a query and do not
			// match.
			int before = Collections.frequency(nvr.requests(), "/config/manrecord");
			openView((String) model[0], (Integer) model[1], (Integer) model[2]);
			waitFor(model[0] + "'s recording mode asked", () -> Collections.frequency(nvr.requests(), "/config/manrecord") > before);
			// Once removed, the profile is no longer reached by closeDevices, so only the removal
			// itself can stop this NVR's polling.
			Core.getCoreInstance().removeProfile(Core.getCoreInstance().getProfile(0));
		}
		// past a check already under way, then longer than the 5 s between checks
		Thread.sleep(1000);
		// Snapshot taken after the settling wait; any later request would be a check by a removed
		// NVR.
		int[] asked = new int[nvrs.length];
		for (int i = 0; i < nvrs.length; i++)
			asked[i] = Collections.frequency(((ApproNvr) nvrs[i][3]).requests(), "/config/manrecord");
		// 6 s is longer than one check interval, so every count must stay as it was.
		Thread.sleep(6000);
		for (int i = 0; i < nvrs.length; i++)
			assertEquals((String) nvrs[i][0], asked[i], Collections.frequency(((ApproNvr) nvrs[i][3]).requests(), "/config/manrecord"));
	}

	@Test
	public void playbackControlsChangeSpeedStepPauseAndResume() throws Exception {
		UIDeviceViewActivity view = openView("DNR-312L", Devices.NVR_312L, 9);
		ApproNvr nvr = devices.nvr312L;
		// Five minutes from the first span's start, so stepping and resuming stay inside the
		// recording.
		play(view, nvr.recordings().get(0)[0], 5);
		SeekBar seekbar = view.findViewById(R.id.playback_seekbar);
		TextView speed = view.findViewById(R.id.tvSpeed);
		ImageButtonEx playButton = view.findViewById(R.id.playback_play);
		waitFor("the playback to run", () -> seekbar.getProgress() > 0);
		// While playing, the play button shows the pause drawing.
		assertEquals(R.drawable.av_pause, drawn(playButton.getBackground()));

		// Requests before this index belong to earlier steps; sentSince reads only those from it
		// on.
		int sent = nvr.requests().size();
		view.findViewById(R.id.playback_speed_up).performClick();
		waitFor("the speed 2X", () -> speed.getText().toString().equals("2X"));
		view.findViewById(R.id.playback_speed_down).performClick();
		waitFor("the speed 1X", () -> speed.getText().toString().equals("1X"));
		List<String> speeds = sentSince(nvr, sent, "/play/speed");
		// The NVR takes 2X as speed=102 and 1X as speed=1; the order checks up, then down.
		assertTrue(speeds.get(0).endsWith("&speed=102") && speeds.get(1).endsWith("&speed=1"));

		int stepBack = nvr.requests().size();
		view.findViewById(R.id.playback_prevstep).performClick();
		waitFor("the step back", () -> !sentSince(nvr, stepBack, "/play/timeslider").isEmpty());
		// A step first pauses the playback, then jumps with a timeslider request.
		assertTrue(sentSince(nvr, stepBack, "/play/op").get(0).startsWith("/play/oppause"));
		// The jump back must land before the second the seekbar showed.
		int back = jump(sentSince(nvr, stepBack, "/play/timeslider").get(0));
		assertTrue(back < seekbar.getProgress());
		int stepForward = nvr.requests().size();
		view.findViewById(R.id.playback_nextstep).performClick();
		waitFor("the step forward", () -> !sentSince(nvr, stepForward, "/play/timeslider").isEmpty());
		assertTrue(jump(sentSince(nvr, stepForward, "/play/timeslider").get(0)) > back);
		// After stepping, the playback stays paused, so the button shows play.
		assertEquals(R.drawable.av_play, drawn(playButton.getBackground()));

		int resume = nvr.requests().size();
		// Resuming is proved by the seekbar passing the second it held while paused.
		int at = seekbar.getProgress();
		playButton.performClick();
		waitFor("the playback to go on", () -> seekbar.getProgress() > at);
		assertTrue(sentSince(nvr, resume, "/play/op").get(0).startsWith("/play/opplay"));
		assertEquals(R.drawable.av_pause, drawn(playButton.getBackground()));
		playButton.performClick();
		waitFor("the pause", () -> drawn(playButton.getBackground()) == R.drawable.av_play);
	}

	@Test
	public void recordTimesListedOverSeveralPagesAreReadToTheirEnd() throws Exception {
		UIDeviceViewActivity view = openView("DNR-322L", Devices.NVR_322L, 16);
		ApproNvr nvr = devices.nvr322L;
		UIPlaybackCollectActivity collect = Robolectric.buildActivity(UIPlaybackCollectActivity.class, gear(view)).setup().get();
		loaded();
		collect.findViewById(R.id.previous).performClick();
		loaded();
		LocalDate day = LocalDate.now().minusMonths(1).withDayOfMonth(12);
		pickDay(collect, day);
		TreeSet<Integer> hours = recordedHours(nvr, day);
		assertEquals(hours, marked(collect.findViewById(R.id.scrollview_hour)));

		// the day's last recording, listed on the second page
		int sent = nvr.requests().size();
		// 19:00 starts the day's third span. The NVR's rectimelist pages hold two spans each, so
		// the client must ask for the page from start=2 to find it.
		play(view, day.atTime(19, 0), 1);
		// A /play/mav request shows that the client found the span and opened its stream.
		waitFor("the last recording's stream", () -> !sentSince(nvr, sent, "/play/mav").isEmpty());
	}

	@Test
	public void aSpanChosenWhilePlayingReplacesThePlayingOne() throws Exception {
		UIDeviceViewActivity view = openView("DNR-322L", Devices.NVR_322L, 16);
		ApproNvr nvr = devices.nvr322L;
		play(view, nvr.recordings().get(0)[0], 5);
		SeekBar seekbar = view.findViewById(R.id.playback_seekbar);
		waitFor("the first span to play", () -> seekbar.getProgress() > 0);
		int sent = nvr.requests().size();
		// Chosen while the first span still plays; a new /play/mav stream after this point shows
		// the new span was opened.
		play(view, nvr.recordings().get(1)[0], 5);
		waitFor("the second span's stream", () -> !sentSince(nvr, sent, "/play/mav").isEmpty());
	}

	@Test
	public void aPlaybackTheNvrCutsIsClosed() throws Exception {
		UIDeviceViewActivity view = openView("DNR-322L", Devices.NVR_322L, 16);
		ApproNvr nvr = devices.nvr322L;
		int ended = nvr.endedPlaybacks();
		play(view, nvr.recordings().get(0)[0], 5);
		SeekBar seekbar = view.findViewById(R.id.playback_seekbar);
		waitFor("the playback to run", () -> seekbar.getProgress() > 0);
		// Ends the NVR's running playbacks without their end frame. The count rises only if the
		// client then closes the connection within the NVR's 5 s wait.
		nvr.cutPlaybacks();
		waitFor("the client to close the cut playback", () -> nvr.endedPlaybacks() > ended);
	}

	/** The requests from index from on whose path starts with prefix. */
	private static List<String> sentSince(ApproNvr nvr, int from, String prefix) {
		// Requests are kept as path plus query, so a prefix such as /play/op matches both oppause
		// and opplay. from must not exceed the list size, or subList throws.
		List<String> requests = nvr.requests();
		List<String> sent = new ArrayList<>();
		for (String request : requests.subList(from, requests.size()))
			if (request.startsWith(prefix))
				sent.add(request);
		return sent;
	}

	/** The seconds of a timeslider request's jumptime. */
	private static int jump(String timeslider) {
		// For example, "...&jumptime=25d..." gives 25 and "-5d" gives -5. A request without that
		// pattern is left whole, and parseInt then throws.
		return Integer.parseInt(timeslider.replaceAll(".*jumptime=(-?\\d+)d.*", "$1"));
	}

	@Test
	public void helpWritesThePdfAndOpensItInAPdfViewer() throws Exception {
		UIDeviceViewActivity view = openView("DNR-312L", Devices.NVR_312L, 9);
		// Fires the options item as a user's tap would, without opening the menu.
		shadowOf(view).clickMenuItem(R.id.menu_help);

		Intent viewer = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The viewer gets the phone's path, while the test reads the bytes from where PhoneSdCard
		// put them.
		assertEquals("file:///mnt/sdcard/helpme.pdf", viewer.getDataString());
		try (InputStream help = context().getResources().openRawResource(R.raw.helpme)) {
			// The written file must match the raw resource byte for byte.
			assertArrayEquals(help.readAllBytes(), Files.readAllBytes(PhoneSdCard.onHost("/mnt/sdcard/helpme.pdf").toPath()));
		}
	}

	/** Starts the app, adds one NVR connection as a saved form does, and opens its full-screen view as its row does. */
	private UIDeviceViewActivity openView(String model, int port, int channels) throws Exception {
		// Clears the devices of an earlier call and the saved core.ser, so startApp restores
		// nothing and the new profile is the only one.
		closeDevices();
		freshPhone();
		context().deleteFile("core.ser");
		UIMainActivity main = startApp();
		Core core = Core.getCoreInstance();
		Profile profile = new Profile();
		// The key=value text a saved form gives the factory; host is built from the NVR's port.
		profile.setItem(new DeviceFactory(null).createDevice("name=Recorder;type=" + model + ";host=" + Devices.address(port) + ";uniqueid="));
		core.addProfile(profile);
		core.save(context());
		// The channel list fills only after the device has asked the NVR: 9 or 16 channels by
		// model.
		waitFor("the NVR's channels", () -> ((Device) core.getProfile(-1).getItem()).getChannels().size() == channels);
		main.view(profile);
		// main.view starts the view activity; its intent is taken here and built with setup to
		// reach resume.
		Intent view = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(UIDeviceViewActivity.class, view).setup().get();
	}

	/** Taps the media bar's gear button and gives the intent it started for a result. */
	private static Intent gear(UIDeviceViewActivity view) {
		view.findViewById(R.id.media_collection).performClick();
		ShadowActivity.IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		// The view must ask for the collect screen with request code 0. The same intent is later
		// handed back with the result.
		assertEquals(0, started.requestCode);
		return started.intent;
	}

	/** Chooses minutes from start in the collect screen's result form and hands it to the view. */
	private static void play(UIDeviceViewActivity view, LocalDateTime start, int minutes) {
		Intent gear = gear(view);
		Intent chosen = new Intent();
		// For example, a start of 12:30 with minutes 5 gives an end of 12:35 and an interval of
		// 300: the values the collect screen returned in the gear test.
		chosen.putExtra("PLAYBACK_START_TIME", start.format(RESULT_TIME));
		chosen.putExtra("PLAYBACK_END_TIME", start.plusMinutes(minutes).format(RESULT_TIME));
		chosen.putExtra("PLAYBACK_INTERVAL_TIME", minutes * 60);
		shadowOf(view).receiveResult(gear, Activity.RESULT_OK, chosen);
	}

	/** Waits for the collect screen's waiting dialog to go. */
	private static void loaded() {
		// A dialog must have been shown already. getLatestDialog gives the most recent one, so
		// this passes at once if that dialog is already closed.
		waitFor("the recordings to load", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Days of the given year and month on which some span starts; a span's end day is not looked
	 * at.
	 */
	private static TreeSet<Integer> recordedDays(ApproNvr nvr, LocalDate month) {
		TreeSet<Integer> days = new TreeSet<>();
		for (LocalDateTime[] span : nvr.recordings())
			if (span[0].getYear() == month.getYear() && span[0].getMonth() == month.getMonth())
				days.add(span[0].getDayOfMonth());
		return days;
	}

	/**
	 * Minutes of the day (hour * 60 + minute) from each span's start through its end, inclusive;
	 * 12:10–12:39 gives 730 to 759.
	 */
	private static List<Integer> recordedMinutes(ApproNvr nvr, LocalDate day) {
		List<Integer> minutes = new ArrayList<>();
		for (LocalDateTime[] span : nvr.recordings())
			if (span[0].toLocalDate().equals(day))
				for (int m = span[0].getHour() * 60 + span[0].getMinute(); m <= span[1].getHour() * 60 + span[1].getMinute(); m++)
					minutes.add(m);
		return minutes;
	}

	/** The days the calendar shows in red. */
	/** Taps the day in the shown month's calendar and waits for its hours to load. */
	private static void pickDay(UIPlaybackCollectActivity collect, LocalDate day) {
		GridView grid = collect.findViewById(R.id.gridview);
		// Takes the month's days to fill the grid's last cells. With 35 cells and a 30-day month,
		// day 12 is cell 35 - 30 + 11 = 16.
		int cell = grid.getAdapter().getCount() - day.lengthOfMonth() + day.getDayOfMonth() - 1;
		// getView builds a new cell view, which is passed with its position as both position and
		// id.
		grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
		loaded();
	}

	private static TreeSet<Integer> recordedHours(ApproNvr nvr, LocalDate day) {
		TreeSet<Integer> hours = new TreeSet<>();
		// For example, minute 745 lands in hour 12.
		for (int minute : recordedMinutes(nvr, day))
			hours.add(minute / 60);
		return hours;
	}

	private static TreeSet<Integer> markedDays(UIPlaybackCollectActivity collect) {
		GridView grid = collect.findViewById(R.id.gridview);
		TreeSet<Integer> days = new TreeSet<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView date = grid.getAdapter().getView(i, null, grid).findViewById(R.id.date);
			// Red text marks a recorded day; every cell's text must parse as a number.
			if (date.getCurrentTextColor() == Color.RED)
				days.add(Integer.valueOf(date.getText().toString()));
		}
		return days;
	}

	/** The items a wheel shows in red. */
	private static TreeSet<Integer> marked(CenterLockHorizontalScrollview wheel) {
		// The wheel's single child holds one item per hour or minute, so an item's index is its
		// value.
		ViewGroup items = (ViewGroup) wheel.getChildAt(0);
		TreeSet<Integer> marked = new TreeSet<>();
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i).findViewById(R.id.txtNewsSource)).getCurrentTextColor() == Color.RED)
				marked.add(i);
		return marked;
	}

	/** Drags a wheel until the item is under its centre and lifts the finger. */
	private static void pick(CenterLockHorizontalScrollview wheel, int index) {
		View item = ((ViewGroup) wheel.getChildAt(0)).getChildAt(index);
		assertTrue("the wheel is laid out", item.getWidth() > 0);
		// Scrolls so the item's centre sits at the wheel's centre. An item at left 600 with width
		// 100, in a wheel 480 wide, scrolls to 650 - 240 = 410.
		wheel.scrollTo(item.getLeft() + item.getWidth() / 2 - wheel.getWidth() / 2, 0);
		// Lifting the finger is what makes the wheel take the centred item as selected, as the
		// assert checks.
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(index, wheel.getSelected());
	}

	private static int recordIcon(boolean on) {
		return on ? R.drawable.record_on : R.drawable.record_off;
	}

	private static int drawn(Drawable drawable) {
		// The resource id the drawable was made from, or 0 without a drawable, so a missing icon
		// fails the comparison.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * The phone's /mnt/sdcard, where the help is written (FileUtils), kept in the phone's external
	 * storage folder rather than at that path of the test host.
	 */
	@Implements(FileUtils.class)
	public static class PhoneSdCard {
		/** Where a path of the phone lies on the test host. */
		static File onHost(String path) {
			// Only a leading /mnt/sdcard is cut: /mnt/sdcard/helpme.pdf becomes helpme.pdf under
			// the external storage folder. Any other path is placed whole beneath that folder.
			return new File(Environment.getExternalStorageDirectory(), path.replaceFirst("^/mnt/sdcard", ""));
		}

		@Implementation
		protected boolean isFileExist(String fileName) {
			return onHost(fileName).exists();
		}

		@Implementation
		protected boolean deleteSDFile(String fileName) {
			return onHost(fileName).delete();
		}

		@Implementation
		protected File createSDDir(String dirName) {
			File dir = onHost(dirName);
			// The result of mkdirs is not checked; the directory is returned either way.
			dir.mkdirs();
			return dir;
		}

		@Implementation
		protected File createSDFile(String fileName) throws IOException {
			File file = onHost(fileName);
			// createNewFile leaves an existing file as it is and returns false; the file is
			// returned either way.
			file.createNewFile();
			return file;
		}
	}
}
