package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * Abstract base for a message screen that shows a fixed message image, a status icon and two
 * footer buttons. Each button gets the parent's relative layout, is styled by the subclass hook
 * and is then enabled straight away. Clicks reach onFooterLeft or onFooterRight only while the
 * settings view is hidden. updateTime only defers to the parent, so this screen shows no
 * call-duration text.
 */
public abstract class ComVC_Text extends ParentConerActivity {

	// ロガー用タグ名
	private static final String TAG_NAME = "ComVC_Text";

	// ハンドラー
	private Handler handler = new Handler();

	/**
	 * アクティビティ作成処理
	 */
	@Override
	protected void createActivity() {

		super.createActivity();

		// レイアウトの設定
		setContentView(R.layout.com_activity_text);
		// Viewの作成
		setLayoutView(this.getWindow().getDecorView());

		((ImageView) findViewById(R.id.imageViewMsg)).setImageResource(R.drawable.caution_recsettingend); // メッセージ
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_settingok); // ステータス

		// 左右ボタンの配置
		setOnClickListenerFooterLeft();
		setOnClickListenerFooterRight();

		// 設定Viewの表示
		setSettingsView();

	}

	/**
	 * 初期処理
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
	}

	/**
	 * タイマー定期処理
	 */
	@Override
	protected void updateTime() {

		super.updateTime();

	}

	/**
	 * 左ボタンの配置
	 */
	private void setOnClickListenerFooterLeft() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnFooterLeft);
		btn.setLayout(super.getRelativeRayout());
		setFooterLeft(btn);
		// Unlike the talk-time bases, these buttons are clickable from the start.
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_Text.this.isShowSettingsView()) return;
				onFooterLeft(btn);
			}
		});
	}

	protected abstract void setFooterLeft(OriginalBtn btn);
	protected abstract void onFooterLeft(OriginalBtn btn);

	/**
	 * 右ボタンの配置
	 */
	private void setOnClickListenerFooterRight() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnFooterRight);
		btn.setLayout(super.getRelativeRayout());
		setFooterRight(btn);
		// Enabling comes after setFooterRight, so the hook's own enabled setting does not last.
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_Text.this.isShowSettingsView()) return;
				onFooterRight(btn);
			}
		});
	}

	protected abstract void setFooterRight(OriginalBtn btn);
	protected abstract void onFooterRight(OriginalBtn btn);

}
