package com.torrorel.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.torrorel.R;
import com.torrorel.model.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves the current frame of each channel as a JPEG in the shared Pictures folder and,
 * with sendEmail, offers the saved pictures to a mail app.
 */
public class PhotoEmailTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
	private List<Channel> _channels;
	private boolean _sendEmail;
	private Activity _context;
	private List<Bitmap> _frames = new ArrayList<Bitmap>();
	
	public PhotoEmailTask(List<Channel> channels, boolean sendEmail, Activity ctx) {
		_channels = channels;
		_sendEmail = sendEmail;
		_context = ctx;
	}
	
	@Override
	protected void onPreExecute() {
		// The decoder draws every frame into the same Bitmap, so the frames are copied at once, on
		// the UI thread.
		for(Channel channel : _channels) {
			Bitmap frame = channel.snapshot();
			if(frame != null)
				_frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
		}
	}
	
	@Override
	protected ArrayList<Uri> doInBackground(Void... params) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		for(int i = 0; i < _frames.size(); i++) {
			File file = new File(dir, "snapshot_" + time + "_" + i + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				_frames.get(i).compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				uris.add(Uri.fromFile(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uris;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Uri> uris) {
		if(!_sendEmail || uris.isEmpty())
			return;
		Intent intent;
		if(uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_SUBJECT, _context.getString(R.string.snapshotmailtitle));
		intent.putExtra(Intent.EXTRA_TEXT, _context.getString(R.string.msg_email));
		_context.startActivity(Intent.createChooser(intent, _context.getString(R.string.title_email)));
	}
}
