/*
 * Puts a draggable floating icon over other apps, using a system overlay window, and opens
 * ActivityForDialog when the icon is tapped. onCreate builds the overlay once through
 * initializeUI, and the layout keeps its views in static fields. The static methods can then show,
 * hide, badge or remove the overlay without binding to the service. The touch listener shares the
 * drag fields (initialX/Y, dx/dy, isMove) between events. Those fields decide whether a gesture
 * counts as a tap or a drag, and which screen edge the icon snaps to when released.
 */
package com.dornetor.sdk.base.toolbar;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.base.tracking.TrackingConsts;
import com.dornetor.sdk.base.widget.ActivityForDialog;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;

@SuppressLint("NewApi")
public class DornetorWidgetService extends Service {
	private static final String TAG = DornetorWidgetService.class.getSimpleName();

	private static ImageView mCloseButtonRight;
	private static ImageView mCloseButtonLeft;

	private static WindowManager mWindowManager;
	private static ViewGroup mMainView;
	private static ViewGroup mParentView;
	public static ImageView mImageView;
	public static int mWidgetNum;
	private static TextView mWidgetNumView;
	/**
	 * Which edge the icon last snapped to: 0 means left and 1 means right. It is reset to 0 when
	 * the view is built.
	 */
	private static int gravity;

	private int screenWidth;
	private int screenHeight;
	private int initialX;
	private int initialY;
	private int dx;
	private int dy;
	private boolean isMove;
	/**
	 * While this is true, ACTION_MOVE leaves the window where it is. showItem sets it, and
	 * hideToolbar, hideItem, destroyService and initializeUI clear it.
	 */
	private static boolean isShow;
	public static boolean isShowWidget;
	private LayoutParams windowParams;
	private RelativeLayout.LayoutParams gridParams;
	/**
	 * destroyService uses this to reach the window manager. It stays null until the first
	 * onCreate.
	 */
	private static DornetorWidgetService instance = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to this service, so all control goes through the static methods.
		return null;
	}

	@Override
	public void onCreate() {
		stopSelf();
		instance = this;
		initializeUI();
		// The saved badge flag is applied first. The hide preference is checked afterwards, so a
		// hidden widget stays hidden even when its badge is on.
		if (SDKUtils.getIsShowWidget(this)) {
			showWidgetNumber(this);
		}

		boolean isHidden = SDKUtils.isHideWidget(this);
		if (isHidden) {
			hideToolbar();
		}

	}
	
	/********************************************************
	 * 
	 * Destroy Floating Window
	 * 
	 ********************************************************/
	public static void destroyService() {
		if (null != mParentView) {
			try {
				DornetorTracker.getInstance().recordWidget(TrackingConsts.WidgetAction.CLOSE);
				((WindowManager) instance.getSystemService(WINDOW_SERVICE))
						.removeView(mParentView);
				isShow = false;
				mParentView = null;
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Does nothing before the overlay exists. The view is not made visible while the saved hide
	 * preference is set, and isShow is not touched.
	 */
	public static void showToolbar() {
		LogUtils.d(TAG, "showToolbar");
		if (mParentView != null) {
			boolean isHide = SDKUtils.isHideWidget(mParentView.getContext());
			if(!isHide){
				mParentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uses GONE rather than removing the view, so the window stays attached and showToolbar can
	 * restore it without adding it again.
	 */
	public static void hideToolbar() {
		isShow = false;
		LogUtils.d(TAG, "hideToolBar");
		if (mParentView != null) {
			LogUtils.d(TAG, "hide mParenetView");
			mParentView.setVisibility(View.GONE);
		}
	}

	private void initializeUI() {
		isShow= false;
		isMove = false;
		// Guards against adding a second overlay on a repeat onCreate. windowParams, the screen
		// size and the touch listener are set only in this branch, on the instance that built the
		// view.
		if (mParentView == null) {
			LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			mParentView = new FrameLayout(getBaseContext());

			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			// The layout and view ids are resolved by name from the host app's package at runtime.
			mMainView = (RelativeLayout) inflater
					.inflate(
							getResources().getIdentifier("dornetor_old_widget",
									"layout", getPackageName()), null);
			mImageView = (ImageView) mMainView
					.findViewById(getResources().getIdentifier(
							"dornetor_widget_icon", "id", getPackageName()));
			mWidgetNumView = (TextView) mMainView
					.findViewById(getResources().getIdentifier("numberOnWidget",
							"id", getPackageName()));
			mWidgetNumView.setVisibility(View.GONE);
			screenWidth = SysUtils.getScreenWidth(getBaseContext());
			screenHeight = SysUtils.getScreenHeight(getBaseContext());
			// The idle icon is dimmed to 200 of 255. setImageAlpha is used on API 16 and later,
			// and setAlpha on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mImageView.setImageAlpha(200);
			} else {
				mImageView.setAlpha(200);
			}
			// The window is not focusable and not touch-modal, so touches outside the icon reach
			// the app underneath. WATCH_OUTSIDE_TOUCH only delivers ACTION_OUTSIDE, which the
			// listener ignores.
			windowParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_PHONE,
					LayoutParams.FLAG_NOT_TOUCH_MODAL
							| LayoutParams.FLAG_NOT_FOCUSABLE
							| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);
			windowParams.gravity = Gravity.LEFT | Gravity.TOP;
			// "LEFT" and "TOP" are matched case-sensitively, while "CENTER" is matched ignoring
			// case. Any other vertical value places the icon at the bottom. For example, with
			// screenHeight 1920, CENTER gives y = 1920/2 - 60 = 900.
			if (GameConsts.WIDGET_POSITION_HORIZONTAL.equals("LEFT")) {
				windowParams.x = 0;
			} else {
				windowParams.x = screenWidth;
			}
			if (GameConsts.WIDGET_POSITION_VERTICAL.equals("TOP")) {
				windowParams.y = 0;
			} else if (GameConsts.WIDGET_POSITION_VERTICAL
					.equalsIgnoreCase("CENTER")) {
				windowParams.y = screenHeight / 2 - 60;
			} else {
				windowParams.y = screenHeight;
			}
			gravity = 0;
			mWindowManager.addView(mParentView, windowParams);
			mParentView.addView(mMainView);
			mImageView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					// A new gesture records its start point and resets dx/dy to that point, so a
					// tap with no MOVE events ends with dx equal to initialX.
					case MotionEvent.ACTION_DOWN:
						initialX = (int) event.getRawX();
						initialY = (int) event.getRawY();
						dx = initialX;
						dy = initialY;
						break;

					case MotionEvent.ACTION_MOVE:
						// dx and dy still hold the previous MOVE position here (the DOWN position on
						// the first MOVE), so the check lags one event.
						isMove = checkIsMove();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mImageView
									.setImageAlpha(150);
						} else {
							mImageView.setAlpha(150);
						}
						if (isShow) {
							break;
						} else {
							dx = (int) event.getRawX();
							dy = (int) event.getRawY();
							// The window follows the finger with fixed offsets. For example, raw
							// (400, 800) puts the window's top-left at (350, 680).
							windowParams.x = dx - 50;
							windowParams.y = dy - 120;
							mWindowManager.updateViewLayout(mParentView,
									windowParams);
						}
						break;

					// On release the alpha goes to full (255) when the number badge is showing,
					// and otherwise back to the idle 200.
					case MotionEvent.ACTION_UP:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							if (mWidgetNumView.getVisibility() == View.VISIBLE) {
								mImageView
										.setImageAlpha(255);
							} else {
								mImageView
										.setImageAlpha(200);
							}
						} else {
							if (mWidgetNumView.getVisibility() == View.VISIBLE) {
								mImageView.setAlpha(255);
							} else {
								mImageView.setAlpha(200);
							}
						}
						// snap to the nearest screen edge
						if (dx <= screenWidth / 2) {
							gravity = 0;
							windowParams.x = 0;
						} else {
							gravity = 1;
							windowParams.x = screenWidth;
						}
						mWindowManager
								.updateViewLayout(mParentView, windowParams);
						// A tap clears the badge, saving the flag as false, and opens the dialog
						// activity. NEW_TASK is required because the activity is started from a
						// service context. After a drag, only isMove is reset for the next
						// gesture.
						if (isMove == false) {
							hideWidgetNumber(DornetorWidgetService.this);
							Intent intent = new Intent(getBaseContext(),
									ActivityForDialog.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							isMove = false;
						}
						break;

					case MotionEvent.ACTION_OUTSIDE:
						break;

					default:
						break;
					}
					return true;
				}

			});
		}
	}

	/**
	 * A drag is anything outside an exclusive 30 px box around the DOWN point. For example, with
	 * initialX 100, dx 129 still counts as a tap, but 130 counts as a move.
	 */
	private boolean checkIsMove() {
		if ((dx < initialX + 30 && dx > initialX - 30)
				&& (dy < initialY + 30 && dy > initialY - 30)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Hides the icon and sets isShow, which freezes dragging. hideItem undoes both.
	 */
	private void showItem() {
		isShow = true;
		mImageView.setVisibility(View.GONE);
	}

	/**
	 * Does nothing until the UI is built. Unlike hideWidgetNumber, it does not save the badge
	 * flag.
	 */
	public static void showWidgetNumber(Context cxt) {
		if (mWidgetNumView != null) {
			mImageView.setAlpha(255);
			mWidgetNumView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the flag as false so the next onCreate does not show the badge again.
	 */
	public static void hideWidgetNumber(Context ctx) {
		if (mWidgetNumView != null) {
			mWidgetNumView.setVisibility(View.GONE);
			SDKUtils.saveIsShowWidget(ctx, false);
		}
	}

	/**
	 * Assumes initializeUI has already run, because mImageView is used without a null check.
	 */
	public static void hideItem() {
		isShow = false;
		mImageView.setVisibility(View.VISIBLE);
		LogUtils.d(TAG, "hideItem");
	}
}
