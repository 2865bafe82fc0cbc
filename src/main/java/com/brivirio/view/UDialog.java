/*
 * UDialog shows a custom alert built from the udialog layout, but the window on screen is a
 * separate inner Dialog, mDialog, rather than this Dialog itself. The setters only store the
 * title, button labels, content type, text, progress values and checkbox state. showDialog then
 * rebuilds mDialog and its widgets through initView, applies the stored state and shows the
 * window. Callers must therefore configure first and call showDialog after. Pressing any button
 * dismisses the window and reports a BUTTON_ code to the UDialogClickListener, and a cancel
 * reports BUTTON_CANCEL. setProgress(int) also updates the live bar while the window is open.
 */
package com.brivirio.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivirio.single.yandere2.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class UDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnCancelListener {
	private final String TAG = UDialog.class.getSimpleName();

	public static final int BUTTON_YES = 1;
	public static final int BUTTON_NO = 2;
	public static final int BUTTON_OK = 3;
	public static final int BUTTON_ONE = 4;
	public static final int BUTTON_TWO = 5;
	public static final int BUTTON_THREE = 6;
	public static final int BUTTON_CANCEL = 7;

	/**
	 * These values select a button layout rather than count buttons; COUNT_ZERO is 3 and hides the
	 * whole button row.
	 */
	public static final byte BUTTON_COUNT_ONE = 0;
	public static final byte BUTTON_COUNT_TWO = 1;
	public static final byte BUTTON_COUNT_THREE = 2;
	public static final byte BUTTON_COUNT_ZERO = 3;

	public static final byte STYLE_FULL = 0;
	public static final byte STYLE_NOBUTTON = 1;

	/**
	 * Remembered so that each rebuild in showDialog uses the same theme as the constructor did.
	 */
	private boolean isFull;
	public static final byte TYPE_TEXT = 0;
	public static final byte TYPE_PROGRESS = 1;
	public static final byte TYPE_IMAGE = 2;

	private Activity activity = null;

	private Dialog mDialog = null;
	private LinearLayout lay_dialog = null;
	private TextView tv_title = null;
	private RelativeLayout lay_button = null;
	private LinearLayout lay_button_two = null;
	private LinearLayout lay_button_three = null;

	private Button bt_ok = null;
	private Button bt_yes = null;
	private Button bt_no = null;
	private Button bt_one = null;
	private Button bt_two = null;
	private Button bt_three = null;

	private TextView tv_content_text_text = null;
	private LinearLayout lay_content_progress = null;
	private TextView tv_content_progress_text = null;
	/**
	 * initView reassigns this on every call, so a reference taken before a showDialog call points
	 * at the previous layout's bar.
	 */
	public ProgressBar upb_progress = null;
	private ImageView iv_Image;

	private TextView tv_content_progress_help = null;
	private UDialogClickListener mUDialogClickListener;

	private byte btype = TYPE_TEXT;
	private byte btypebutton = BUTTON_COUNT_ONE;

	private String strTitle = "\uc54c\ub9bc";
	private String strOk = "\ud655\uc778";
	private String strYes = "\uc608";
	private String strNo = "\uc544\ub2c8\uc624";
	private String strOne = "ONE";
	private String strTwo = "TWO";
	private String strThree = "THREE";

	private String strTextText = "";

	private String strProgressText0 = "";
	private String strProgressText1 = "";

	/**
	 * Only setProgress(int) clamps nProgress to nMax; the four-argument overload stores both
	 * values unchecked.
	 */
	private int nProgress = 0;
	private int nMax = 100;

	private boolean isCancel;

	private boolean isCheckBox;
	private CheckBox cb;
	private TextView tv_cb;
	private LinearLayout lay_checkbox;
	private String strCheckBox = "";
	private boolean isSelected = false;

	/**
	 * Views are built at once, so the live-update setters have widgets to touch even before
	 * showDialog.
	 */
	public UDialog(Activity activity) {
		super(activity);

		this.activity = activity;

		initView(false);
	}

	public UDialog(Activity activity, boolean isFull) {
		super(activity);

		this.activity = activity;
		initView(isFull);
	}

	public void setTitle(String s) {
		strTitle = s;
	}

	/**
	 * Values outside 0..3 fall back to no buttons; for example 5, or any negative byte, gives
	 * BUTTON_COUNT_ZERO.
	 */
	public void setButton(byte i) {
		if (i >= BUTTON_COUNT_ONE && i <= BUTTON_COUNT_ZERO)
			btypebutton = i;
		else
			btypebutton = BUTTON_COUNT_ZERO;
	}

	/**
	 * Each String overload both stores its labels and selects the matching layout, so the overload
	 * called last decides which buttons appear.
	 */
	public void setButton(String s) {

		strOk = s;
		btypebutton = BUTTON_COUNT_ONE;
	}

	public void setButton(String s1, String s2) {
		strYes = s1;
		strNo = s2;
		btypebutton = BUTTON_COUNT_TWO;
	}

	public void setButton(String s1, String s2, String s3) {
		strOne = s1;
		strTwo = s2;
		strThree = s3;
		btypebutton = BUTTON_COUNT_THREE;
	}

	/**
	 * isSelected is the checkbox's initial checked state. dismiss clears isCheckBox, so this must
	 * be called again before each showDialog that should show the checkbox.
	 */
	public void setCheckBox(boolean show, String str) {
		isCheckBox = true;
		strCheckBox = str;
		isSelected = show;
	}

	public void setText(String s) {
		strTextText = s;
		btype = TYPE_TEXT;
	}

	/**
	 * Loading starts immediately. Because btype becomes TYPE_IMAGE, showDialog leaves showing to
	 * the load callback.
	 */
	public void setImage(String s) {
		// An image already in memory arrives at once, inside this call, so the callback posts its
		// work. It then uses whichever iv_Image and mDialog exist, which after a later showDialog
		// are the rebuilt ones.
		Glide.with(activity).load(s).asBitmap().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								iv_Image.setImageBitmap(bitmap);
								iv_Image.setVisibility(View.VISIBLE);

								// This uses the same guard as showDialog, so the window never
								// opens twice or on a finishing activity.
								if (!mDialog.isShowing() && !activity.isFinishing())
									mDialog.show();
							}
						});
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {

					}
				});
		btype = TYPE_IMAGE;
	}

	/**
	 * Only stores the values; they reach the widgets at the next showDialog.
	 */
	public void setProgress(String s1, String s2, int i1, int i2) {
		strProgressText0 = s1;
		strProgressText1 = s2;
		nProgress = i1;
		nMax = i2;

		btype = TYPE_PROGRESS;
	}

	/**
	 * The help text is updated on screen when the views exist, and the value then goes through the
	 * clamping overload.
	 */
	public void setProgress(String s2, int i1) {
		// progress value setting
		strProgressText1 = s2;
		if(tv_content_progress_help != null)
			tv_content_progress_help.setText(strProgressText1);
		setProgress(i1);
	}

	/**
	 * The value is clamped to nMax with no lower bound; with nMax 100, an input of 150 shows 100
	 * and an input of -5 stays -5.
	 */
	public void setProgress(int i1) {
		// progress value setting
		nProgress = i1;
		if(nMax < nProgress) nProgress = nMax;
		if(upb_progress != null)
			upb_progress.setProgress(nProgress);
	}
	
	/**
	 * initView reads this when it creates mDialog, so the setting takes effect at the next
	 * showDialog.
	 */
	public void setCancel(boolean b) {
		isCancel = b;
	}

	/**
	 * Each call inflates a fresh layout and a new mDialog, replacing every widget field, so state
	 * must be reapplied afterwards.
	 */
	private void initView(boolean isFull) {
		this.isFull = isFull;

		LayoutInflater vi = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.udialog, null);

		if (isFull)
			mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		else
			mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		// When mDialog is cancelled, for example by the back key while it is cancelable, onCancel
		// reports BUTTON_CANCEL.
		mDialog.setOnCancelListener(this);

		lay_dialog = (LinearLayout) v.findViewById(R.id.lay_dialog);
		// As an ARGB colour, alpha 0x88 over black dims whatever lies behind the dialog.
		lay_dialog.setBackgroundColor(0x88000000);
		tv_title = (TextView) v.findViewById(R.id.udialog_tv_title);
		lay_button = (RelativeLayout) v.findViewById(R.id.udialog_layout_button);
		lay_button_two = (LinearLayout) v.findViewById(R.id.udialog_layout_button_two);
		lay_button_three = (LinearLayout) v.findViewById(R.id.udialog_layout_button_three);

		bt_yes = (Button) v.findViewById(R.id.udialog_bt_yes);
		bt_no = (Button) v.findViewById(R.id.udialog_bt_no);
		bt_ok = (Button) v.findViewById(R.id.udialog_bt_ok);
		bt_one = (Button) v.findViewById(R.id.udialog_bt_one);
		bt_two = (Button) v.findViewById(R.id.udialog_bt_two);
		bt_three = (Button) v.findViewById(R.id.udialog_bt_three);

		bt_yes.setOnClickListener(this);
		bt_no.setOnClickListener(this);
		bt_ok.setOnClickListener(this);

		bt_one.setOnClickListener(this);
		bt_two.setOnClickListener(this);
		bt_three.setOnClickListener(this);

		tv_content_text_text = (TextView) v.findViewById(R.id.udialog_tv_content_text);

		lay_checkbox = (LinearLayout) v.findViewById(R.id.udialog_lay_checkbox);
		cb = (CheckBox) v.findViewById(R.id.cb_autonoti);
		tv_cb = (TextView) v.findViewById(R.id.tv_checkbox);

		lay_content_progress = (LinearLayout) v.findViewById(R.id.udialog_content_load);
		tv_content_progress_text = (TextView) v.findViewById(R.id.udialog_tv_load_text);

		iv_Image = (ImageView) v.findViewById(R.id.udialog_iv_image);
		upb_progress = (ProgressBar) v.findViewById(R.id.udialog_download);
		tv_content_progress_help = (TextView) v.findViewById(R.id.udialog_tv_load_help);

		mDialog.setCancelable(isCancel);
		mDialog.addContentView(v, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// Registered on the outer Dialog as well, so a cancel of either dialog reaches onCancel.
		setOnCancelListener(this);
	}

	/**
	 * The early return keeps an open dialog from being rebuilt and losing its widget state;
	 * otherwise the window is rebuilt and all stored settings are reapplied.
	 */
	public void showDialog() {

		if (isShowing())
			return;

		initView(isFull);

		tv_title.setText(strTitle);

		if (btypebutton == BUTTON_COUNT_THREE) {
			lay_button.setVisibility(View.VISIBLE);
			lay_button_three.setVisibility(View.VISIBLE);
			lay_button_two.setVisibility(View.GONE);

			bt_ok.setVisibility(View.GONE);

			bt_one.setText(strOne);
			bt_two.setText(strTwo);
			bt_three.setText(strThree);

		} else if (btypebutton == BUTTON_COUNT_TWO) {
			lay_button.setVisibility(View.VISIBLE);
			lay_button_three.setVisibility(View.GONE);
			lay_button_two.setVisibility(View.VISIBLE);
			bt_ok.setVisibility(View.GONE);

			bt_yes.setText(strYes);
			bt_no.setText(strNo);

		} else if (btypebutton == BUTTON_COUNT_ONE) {
			lay_button.setVisibility(View.VISIBLE);
			lay_button_three.setVisibility(View.GONE);
			lay_button_two.setVisibility(View.GONE);

			bt_ok.setVisibility(View.VISIBLE);

			bt_ok.setText(strOk);
		} else if (btypebutton == BUTTON_COUNT_ZERO) {
			lay_button.setVisibility(View.GONE);
		}

		// Exactly one content area is left visible, chosen by the last of setText, setProgress or
		// setImage called.
		if (btype == TYPE_TEXT) {
			iv_Image.setVisibility(View.GONE);
			tv_content_text_text.setVisibility(View.VISIBLE);
			lay_content_progress.setVisibility(View.GONE);

			tv_content_text_text.setText(strTextText);
		} else if (btype == TYPE_PROGRESS) {
			iv_Image.setVisibility(View.GONE);
			tv_content_text_text.setVisibility(View.GONE);
			lay_content_progress.setVisibility(View.VISIBLE);

			tv_content_progress_text.setText(strProgressText0);
			upb_progress.setMax(nMax);
			upb_progress.setProgress(nProgress);
			tv_content_progress_help.setText(strProgressText1);
		} else if (btype == TYPE_IMAGE) {
			tv_content_text_text.setVisibility(View.GONE);
			lay_content_progress.setVisibility(View.GONE);
			iv_Image.setVisibility(View.VISIBLE);
		}

		if (isCheckBox) {
			lay_checkbox.setVisibility(View.VISIBLE);
			tv_cb.setText(strCheckBox);
			cb.setChecked(isSelected);
		} else {
			lay_checkbox.setVisibility(View.GONE);
		}


		// image dialogs are shown once the image has loaded
		if(btype != TYPE_IMAGE)
		{
			if (!mDialog.isShowing() && !activity.isFinishing()) {
				mDialog.show();
			}
		}

	}

	/**
	 * Reports mDialog's state, which is what showDialog's early return checks.
	 */
	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * This dismisses without cancelling, so no BUTTON_CANCEL is sent.
	 */
	public void dismiss() {
		isCheckBox = false;

		if (mDialog != null) {
			if (isShowing()) {
				mDialog.dismiss();
			}
		}

	}

	/**
	 * Both dialogs have this as their cancel listener, so each cancel goes to onCancel.
	 */
	public void cancel() {
		super.cancel();

		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	/**
	 * Unlike dismiss, this leaves isCheckBox set and does not check mDialog for null.
	 */
	public void exit() {
		mDialog.dismiss();
	}

	public void setUDialogClickListener(UDialogClickListener _UDialogClickListener) {
		mUDialogClickListener = _UDialogClickListener;
	}

	/**
	 * Reads the current checkbox, which keeps its state after dismiss until the next showDialog
	 * rebuilds it.
	 */
	public boolean getChecked() {
		return cb.isChecked();
	}
	@Override
	public void onClick(View v) {
		// The dialog is dismissed, not cancelled, so the listener receives only the pressed
		// button's code.
		dismiss();

		if(mUDialogClickListener == null)
			return;

		// Buttons are told apart by view id, and each maps to a BUTTON_ constant from 1 to 6.
		if(v.getId() == R.id.udialog_bt_yes)
			mUDialogClickListener.onClick(this, BUTTON_YES);
		else if(v.getId() == R.id.udialog_bt_no)
			mUDialogClickListener.onClick(this, BUTTON_NO);
		else if(v.getId() == R.id.udialog_bt_ok)
			mUDialogClickListener.onClick(this, BUTTON_OK);
		else if(v.getId() == R.id.udialog_bt_one)
			mUDialogClickListener.onClick(this, BUTTON_ONE);
		else if(v.getId() == R.id.udialog_bt_two)
			mUDialogClickListener.onClick(this, BUTTON_TWO);
		else if(v.getId() == R.id.udialog_bt_three)
			mUDialogClickListener.onClick(this, BUTTON_THREE);
	}

	/**
	 * which receives one of the BUTTON_ constants: 1 to 6 for button presses and 7 for a cancel.
	 */
	public interface UDialogClickListener {
		abstract void onClick(UDialog dialog, int which);
	}

	/**
	 * Without a listener the cancel is ignored, because there is no other place to report it.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mUDialogClickListener == null) {
			return;
		}
		mUDialogClickListener.onClick(this, BUTTON_CANCEL);
	}

}
