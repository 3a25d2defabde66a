/*
 * Reconnect screen that sets its title and icon over the base layout. Its tranPlayingView override
 * opens PF_ts_sep_01 after a 1L delay, and its tranNextView is empty.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

public class PF_ts_sep_03 extends ComVC_ReConnect {

	protected void createActivity() {
		super.createActivity();

		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePF_TS);
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_profileplaying);
	}

	/**
	 * 再生用アクティビティに遷移する
	 */
	@Override
	protected void tranPlayingView() {
		Intent intent = new Intent(this, PF_ts_sep_01.class);
		super.nextViewDelayed(intent, 1L);
	}

	@Override
	protected void tranNextView() {
		// 処理しない
	}
}
