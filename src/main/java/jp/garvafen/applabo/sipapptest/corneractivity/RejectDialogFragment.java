/*
 * Borderless confirm dialog for a reject action that shows an HTML message with an OK button and a
 * close button. newInstance packs the listener, message and URL into the fragment arguments, and
 * onCreateDialog reads them back, so all three come from the argument Bundle rather than from
 * fields set beforehand. Each button forwards the URL to the matching OnMenuEvents method. When no
 * listener was found, a button only dismisses the dialog.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.Serializable;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.applabo.sipapptest.R;

/**
 * ＠概要
 *   拒否確認時に表示される画面
 *
 */
public class RejectDialogFragment extends DialogFragment {

	private static final String TAG_NAME             = "RejectDialogFragment";

	// 親Activity側のイベント処理を受け取る
	public interface OnMenuEvents extends Serializable {
		void rejectDialog_onClickOK(String url);
		void rejectDialog_onClickCancel(String url);
	}

	// イベントリスナー
	private OnMenuEvents menuEvents;

	/**
	 * ＠概要
	 *   インスタンス生成時に使用する。引数でイベントを処理するリスナーと
	 *   表示するコメント、URLを受け取る
	 */
	public static RejectDialogFragment newInstance(OnMenuEvents eventListener, String commt, String url) {

		// フラグメントのインスタンスを生成
		RejectDialogFragment fragment = new RejectDialogFragment();

		// 生成時引数の設定
		Bundle args = new Bundle();
		// The listener goes into the arguments as a Serializable, which is why OnMenuEvents
		// extends Serializable.
		args.putSerializable("eventListener", eventListener);

		// 引数がnull値ではなければコメントを設定
		if (commt != null) {
			args.putString("comment", commt);
		}
		// The URL follows the same rule as the comment: when it is null the key is left out, so
		// getString later returns null and the listener receives null.
		if (url != null) {
			args.putString("url", url);
		}

		// 引数をフラグメントに設定
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// イベントリスナーのセット
		final String commt = getArguments().getString("comment");
		final String url = getArguments().getString("url");
		Object obj = getArguments().getSerializable("eventListener");
		LogUtil.i(TAG_NAME, "eventListener=" + obj);
		if (obj != null && obj instanceof OnMenuEvents) {
			menuEvents = (OnMenuEvents) obj;
		}


		// ベースとなるダイアログを作成
		Dialog dialog = new Dialog(getActivity());

		// タイトルを消す
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// ウィンドウフラグを設定する
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		
		// ベースとなるダイアログにレイアウトを設定
		dialog.setContentView(R.layout.reject_dialog_fragment);
		
		// Replaces the window's default background with a transparent one, so only the layout's
		// own drawing shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// メッセージを表示するテキストビュー
		TextView mes_txtview = (TextView) dialog.findViewById(R.id.message);

		// OKボタン
		Button positiveButton = (Button) dialog.findViewById(R.id.positive_button);

		// 閉じるボタン
		ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.close_button);

		// HTMLTAGを使うためfromHtml
		mes_txtview.setText(Html.fromHtml(commt));
		
		// OKボタンのリスナー設定
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(menuEvents==null){
					dismiss();
					return;
				}
				// The dialog is not dismissed here; when a listener is present, closing it is left
				// to rejectDialog_onClickOK.
				menuEvents.rejectDialog_onClickOK(url);
			}
		});

		// 閉じるボタンのリスナー設定
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(menuEvents==null){
					dismiss();
					return;
				}
				// Same rule as OK: the dialog stays open and closing it is left to
				// rejectDialog_onClickCancel.
				menuEvents.rejectDialog_onClickCancel(url);
			}
		});
		
		return dialog;
	}
}
