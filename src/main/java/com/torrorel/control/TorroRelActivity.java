/*
 * Runs at launch: gets the shared Core instance and loads it with this activity as context, then
 * opens UIMainActivity and finishes so the launcher screen leaves the back stack.
 */
package com.torrorel.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrorel.model.Core;

public class TorroRelActivity extends Activity {
	private Core _system = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_system = Core.getCoreInstance();
		_system.load(this);
		Intent intent = new Intent();
		intent.setClass(TorroRelActivity.this, UIMainActivity.class);
		startActivity(intent);
		this.finish();
	}

}
