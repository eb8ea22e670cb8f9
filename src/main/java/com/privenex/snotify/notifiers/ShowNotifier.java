/*
 * Shows one notifier, taken from the launching intent's "notifier" extra: its details and logo, a
 * map with its pin and the user's own position, a subscription-state label with a popup menu of
 * actions, a rating bar and an attachment or catalog button. onCreate keeps a second Notifier,
 * notifier_old, built from the one received. The subscribe, favorite and score actions replace
 * notifier's subscription with the server's reply, while activateNotif changes it locally. Each
 * action rewrites tv_state and subs_state, and showPopupMenu reads subs_state. onBackPressed
 * compares notifier with notifier_old to choose RESULT_OK with the changed notifier or
 * RESULT_CANCELED. onResume and onPause start and stop the location service and pair the
 * registration of a receiver that moves the own-position marker.
 */
package com.privenex.snotify.notifiers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privenex.snotify.AttachmentDialog;
import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomLocationListener;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.DownloadFile;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.Subscription;
import com.privenex.snotify.server_requests.NotifiersRequests;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;

@SuppressWarnings("deprecation")
public class ShowNotifier extends ActionBarActivity {

	/**
	 * Log tag passed to every Logger.i call in this class.
	 */
	private static String TAG = "ShowNotifier";

	private Context ctx;
	/**
	 * notifier is the object the actions change; notifier_old is built from it once in onCreate
	 * and is only read in onBackPressed, to decide the activity result.
	 */
	private Notifier notifier, notifier_old;
	private ImageView iv_logo;
	private TextView tv_name, tv_description, tv_phone, tv_email, tv_address,
			tv_cp, tv_location, tv_state, tv_phone_key, tv_email_key,
			tv_address_key, tv_rate;
	private RatingBar rb_score, rating_bar;
	private Button btn_sus, btn_attachment;
	/**
	 * Mirrors the text in tv_state. Every branch in onCreate sets it, so showPopupMenu always has
	 * a state to switch on.
	 */
	private SubsState subs_state;
	private Typeface tf_reg, tf_black;
	private SupportMapFragment mapFrag;
	private GoogleMap mMap;
	private Activity activity;
	private FrameLayout fl_map;
	/**
	 * Created lazily and reused by showDialog, handed to DownloadFile, and dismissed and cleared
	 * in onDestroy.
	 */
	private CustomDialog dlg;
	private AttachmentDialog adlg;
	/**
	 * Seeded from GeoInformation in onCreate and overwritten by mLocationReceiver; setUpMap reads
	 * them for the own-position marker.
	 */
	private double my_latitude, my_longitude;
	/**
	 * Set in onCreate only when the catalog type is "1" with a positive size; read by
	 * showAttachmentDialog.
	 */
	private String doc_name, size;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_notifier_screen);
		ctx = this;
		activity = this;
		Utils.addTitle(this);

		GeoInformation my_location = GeoInformation.getMyLocation(ctx);
		my_latitude = my_location.getLat();
		my_longitude = my_location.getLng();

		tf_reg = Typeface.createFromAsset(activity.getAssets(),
				"ProximaNova-Regular.otf");
		tf_black = Typeface.createFromAsset(activity.getAssets(),
				"ProximaNova-Bold.otf");

		mapFrag = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.offline_map);
		fl_map = (FrameLayout) activity.findViewById(R.id.field_map);

		// The launching intent must carry extras with a "notifier" parcelable: without extras
		// getExtras() returns null, and every later step dereferences notifier.
		notifier = getIntent().getExtras().getParcelable("notifier");
		// Snapshot for the change check in onBackPressed. It is taken before any user action, but
		// after parceling.
		notifier_old = new Notifier(notifier);

		Logger.i(TAG, "Notifier: " + notifier.toString());

		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_description = (TextView) findViewById(R.id.tv_description);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_phone_key = (TextView) findViewById(R.id.tv_phone_key);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_email_key = (TextView) findViewById(R.id.tv_email_key);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address_key = (TextView) findViewById(R.id.tv_address_key);
		tv_cp = (TextView) findViewById(R.id.tv_cp);
		tv_location = (TextView) findViewById(R.id.tv_location);
		rb_score = (RatingBar) findViewById(R.id.rb_score);

		tv_state = (TextView) findViewById(R.id.tv_state);
		btn_attachment = (Button) findViewById(R.id.btn_attachment);

		tv_phone_key.setTypeface(tf_black);
		tv_email_key.setTypeface(tf_black);
		tv_address_key.setTypeface(tf_black);
		btn_attachment.setTypeface(tf_black);
		tv_name.setTypeface(tf_reg);
		tv_description.setTypeface(tf_reg);
		tv_phone.setTypeface(tf_reg);
		tv_email.setTypeface(tf_reg);
		tv_address.setTypeface(tf_reg);
		tv_cp.setTypeface(tf_reg);
		tv_location.setTypeface(tf_reg);
		tv_state.setTypeface(tf_reg);

		tv_name.setText(notifier.getName());
		tv_description.setText(notifier.getDescription());
		// getAddress() must be non-null, because three fields read from it.
		tv_address.setText(notifier.getAddress().getAddress());
		tv_cp.setText(notifier.getAddress().getPostal_code());
		tv_location.setText(notifier.getAddress().getCity());
		rb_score.setRating(notifier.getScore());
		tv_phone.setText(notifier.getPhone());
		tv_email.setText(notifier.getEmail());

		// Set notifier's image
		ImageLoader imageLoader = new ImageLoader(activity, R.drawable.noimage);
		// Logo URL: environment base plus the session's mobile, prefix and code and the notifier
		// id, with thumbnail=1. The file URL in showAttachmentDialog uses the same query without
		// the thumbnail flag.
		imageLoader.DisplayImage(ConnectionConfig.getEnvironment()
				+ "notifier/logo" + "?mobile="
				+ SessionInfo.getMobile() + "&prefix=" + SessionInfo.getPrefix()
				+ "&code=" + SessionInfo.getHashCode() + "&notifier="
				+ notifier.getId() + "&thumbnail=1", iv_logo, null);

		// Subscription state
		if (Utils.isValidString(notifier.getSubscription().getNotifierId())) {
			tv_state.setTextColor(ctx.getResources().getColor(
					R.color.subscribed_text_color));
			if (!SessionInfo.isNotAllowedNotifier(notifier.getId())) {
				if (notifier.getSubscription().isFavorite()) {
					tv_state.setText(ctx.getResources().getString(
							R.string.Text_Subscribed_Favourite));
					subs_state = SubsState.FAVORITE;
				} else {
					tv_state.setText(ctx.getResources().getString(
							R.string.Text_Subscribed));
					subs_state = SubsState.SUBSCRIBED;
				}
			} else {
				if (notifier.getSubscription().isFavorite()) {
					tv_state.setText(ctx.getResources().getString(
							R.string.Text_FavSil));
					subs_state = SubsState.FAVSIL;
				} else {
					tv_state.setText(ctx.getResources().getString(
							R.string.Text_Silenced));
					subs_state = SubsState.SILENCED;
				}
			}
		} else {
			tv_state.setText(ctx.getResources().getString(
					R.string.Text_Unsubscribed));
			tv_state.setTextColor(ctx.getResources().getColor(
					R.color.unsubscribed_text_color));
			subs_state = SubsState.UNSUBSCRIBED;
			// Both objects drop the subscription, so the later null checks (rating bar visibility,
			// subscription_changed in onBackPressed) see this notifier as unsubscribed from the
			// start.
			notifier_old.setSubscription(null);
			notifier.setSubscription(null);
		}

		btn_sus = (Button) findViewById(R.id.btn_sus);
		btn_sus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showPopupMenu(view);
			}
		});

		rating_bar = (RatingBar) findViewById(R.id.rating_bar);
		tv_rate = (TextView) findViewById(R.id.tv_rate);

		tv_rate.setTypeface(tf_black);

		// The rating bar appears only for a subscribed notifier. The empty catch leaves the bar at
		// its default if reading the stored score fails.
		if (notifier.getSubscription() != null) {
			tv_rate.setVisibility(View.VISIBLE);
			rating_bar.setVisibility(View.VISIBLE);
			try {
				rating_bar.setRating(notifier.getSubscription().getScore());
			} catch (Exception e) {
			}
		}

		// Registered after the initial setRating above, so loading the stored score does not send
		// it back to the server.
		rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				sendScore(rating);
			}
		});

		// Show catalog
		if (notifier.getTypeCatalog().equals("1")) {
			if (notifier.getCatalogSize() > 0) {
				btn_attachment.setVisibility(View.VISIBLE);
				// Picks the unit: 2,621,440 bytes gives 2621440 / 1048576 = 2.5, formatted by
				// "##.##" as "2.5MBytes". Otherwise the size is shown in KBytes, divided by 1024.
				if ((notifier.getCatalogSize() / 1048576) > 0) {
					size = (new DecimalFormat("##.##")
							.format(notifier.getCatalogSize() / 1048576.0f))
							+ "MBytes";
				} else {
					size = (new DecimalFormat("##.##")
							.format(notifier.getCatalogSize() / 1024.0f))
							+ "KBytes";
				}
				if (notifier.getCatalogName() != null) {
					// The split takes a regex, so the dot is escaped. doc_name is the text after
					// the last dot: "menu.pdf" gives "pdf", and a name with no dot gives the whole
					// name.
					String[] filenameArray = notifier.getCatalogName().split("\\.");
					doc_name = filenameArray[filenameArray.length - 1];
				} else {
					doc_name = "";
				}

				btn_attachment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						showAttachmentDialog(1);

					}
				});
			}
		} else if (notifier.getTypeCatalog().equals("2")) {
			btn_attachment.setVisibility(View.VISIBLE);
			btn_attachment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent_catalog = new Intent(ctx,
							DisplayCatalog.class);
					intent_catalog.putExtra("notifierId", notifier.getId());
					startActivity(intent_catalog);
				}
			});
		}
		setUpMapIfNeeded();
	}

	/**
	 * Shows dialog type 2 while the request runs. On success the server's Subscription replaces
	 * the local one. On error the bar goes back to the stored score and dialog type 1 shows the
	 * message parsed from the status code.
	 */
	protected void sendScore(final float score) {
		showDialog(2, "");
		NotifiersRequests.score(SessionInfo.getUserID(), notifier.getId(),
				score, new RequestListener<Subscription>() {

					@Override
					public void onComplete(CustomResponse<Subscription> response) {
						// This new subscription makes notifier differ from notifier_old, which
						// onBackPressed reports.
						notifier.setSubscription(response.getContent());
						if (dlg != null) {
							dlg.dismiss();
						}
					}

					@Override
					public void onError(CustomError error) {
						rating_bar.setRating(notifier.getSubscription()
								.getScore());
						showDialog(1, Utils
								.parseErrorCodes(ctx, error.getStatusCode()));
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true for the items handled here; any other id defers to the superclass result.
		boolean result = true;
		Intent i;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			i = new Intent(ctx, ChangeSettings.class);
			startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
			break;
		case R.id.menu_terms:

			Intent intent_terms = new Intent(ctx, DisplayTerms.class);
			startActivity(intent_terms);
			break;
		case R.id.menu_help:

			Intent intent_help = new Intent(ctx, DisplayGuide.class);
			startActivity(intent_help);
			break;
		case android.R.id.home:
			// The Up button takes the same path as Back, so the activity result is still set
			// before finishing.
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Fetches the map only once. If getMap() returns null, markers and the click handler are not
	 * set up, and a later call tries again.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.offline_map)).getMap();

			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {

		// The first tap stretches fl_map to fill its parent, shows btn_return and removes this
		// listener, so further taps do nothing. btn_return restores the saved layout params and
		// calls setUpMap, which installs a fresh listener and redraws the markers.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			// Held per listener instance, so the return button restores the params saved by the
			// same tap.
			private ViewGroup.LayoutParams lay_params;

			@Override
			public void onMapClick(LatLng point) {
				final Button btn_return = (Button) activity
						.findViewById(R.id.btn_return);
				lay_params = fl_map.getLayoutParams();
				// RelativeLayout.LayoutParams assumes fl_map sits directly in a RelativeLayout.
				fl_map.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				btn_return.setVisibility(View.VISIBLE);
				btn_return.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						btn_return.setVisibility(View.GONE);
						fl_map.setLayoutParams(lay_params);
						setUpMap();
					}
				});

				mMap.setOnMapClickListener(null);
			}
		});

		// Clearing first keeps repeated calls (location updates, the return button) from stacking
		// duplicate markers.
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(new LatLng(my_latitude,
				my_longitude)).title(
				ctx.getResources().getString(R.string.My_Position)));
		mMap.addMarker(new MarkerOptions().icon(
				BitmapDescriptorFactory.fromResource(R.drawable.pin_map))
				.position(
						new LatLng(notifier.getGeo().getLat(), notifier
								.getGeo().getLng())).title(notifier.getName()));
		// Centres on the notifier at zoom 15, not on the user's position.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(notifier
				.getGeo().getLat(), notifier.getGeo().getLng()), 15));
	}

	public void showPopupMenu(View v) {

		PopupMenu popupMenu = new PopupMenu(activity, v);

		// Notifier id "1" gets the "_qc" menu variants for every state except UNSUBSCRIBED, which
		// uses the same menu_unsub as the others.
		if (notifier.getId().equals("1")) {
			switch (subs_state) {
			case FAVORITE:
				popupMenu.getMenuInflater().inflate(R.menu.menu_fav_qc,
						popupMenu.getMenu());
				break;

			case SUBSCRIBED:
				popupMenu.getMenuInflater().inflate(R.menu.menu_sub_qc,
						popupMenu.getMenu());
				break;

			case UNSUBSCRIBED:
				popupMenu.getMenuInflater().inflate(R.menu.menu_unsub,
						popupMenu.getMenu());
				break;

			case SILENCED:
				popupMenu.getMenuInflater().inflate(
						R.menu.menu_subs_silent_qc, popupMenu.getMenu());
				break;

			case FAVSIL:
				popupMenu.getMenuInflater().inflate(
						R.menu.menu_fav_silent_qc, popupMenu.getMenu());
				break;

			default:
				break;
			}
		} else {
			switch (subs_state) {
			case FAVORITE:
				popupMenu.getMenuInflater().inflate(R.menu.menu_fav,
						popupMenu.getMenu());
				break;

			case SUBSCRIBED:
				popupMenu.getMenuInflater().inflate(R.menu.menu_sub,
						popupMenu.getMenu());
				break;

			case UNSUBSCRIBED:
				popupMenu.getMenuInflater().inflate(R.menu.menu_unsub,
						popupMenu.getMenu());
				break;

			case SILENCED:
				popupMenu.getMenuInflater().inflate(R.menu.menu_subs_silent,
						popupMenu.getMenu());
				break;

			case FAVSIL:
				popupMenu.getMenuInflater().inflate(R.menu.menu_fav_silent,
						popupMenu.getMenu());
				break;

			default:
				break;
			}
		}

		// option1 subscribes, option2 silences, option3 and qc_option2 send the favourite request,
		// qc_option1 unsubscribes and menu_activate_notif unsilences. The toast is shown for every
		// item, matched or not.
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_subscribe_option1:
					subscribe(true);
					break;
				case R.id.menu_subscribe_option2:
					activateNotif(false);
					break;
				case R.id.menu_subscribe_option3:
					favorite();
					break;
				case R.id.menu_unsubscribe_qc_option1:
					subscribe(false);
					break;
				case R.id.menu_unsubscribe_qc_option2:
					favorite();
					break;
				case R.id.menu_activate_notif:
					activateNotif(true);
					break;
				default:
					break;
				}

				Toast.makeText(activity, item.toString(), Toast.LENGTH_LONG)
						.show();
				return true;
			}
		});

		popupMenu.show();

	}

	/**
	 * Subscribes or unsubscribes on the server, with dialog type 2 showing until the reply arrives
	 * or fails. On failure only a toast is shown and the UI keeps its state.
	 */
	public void subscribe(final boolean subscribe) {
		showDialog(2, "");
		NotifiersRequests.subscription(subscribe, SessionInfo.getUserID(),
				notifier.getId(), new RequestListener<Subscription>() {

					@Override
					public void onComplete(CustomResponse<Subscription> response) {
						Toast.makeText(ctx, "Subscription state updated.",
								Toast.LENGTH_SHORT).show();
						notifier.setSubscription(response.getContent());

						// Counts as subscribed only when a subscribe was asked for and the reply
						// carries a non-null notifier id. An unsubscribe, or a subscribe with
						// empty content, shows UNSUBSCRIBED and hides rating.
						if (subscribe
								&& notifier.getSubscription() != null
								&& notifier.getSubscription().getNotifierId() != null) {
							notifier.getSubscription().setNotifications(true);
							tv_state.setTextColor(ctx.getResources().getColor(
									R.color.subscribed_text_color));
							tv_state.setText(ctx.getResources().getString(
									R.string.Text_Subscribed));
							subs_state = SubsState.SUBSCRIBED;
							rating_bar.setVisibility(View.VISIBLE);
							tv_rate.setVisibility(View.VISIBLE);
						} else {
							// Clearing the silenced mark means a later subscribe starts as plain
							// SUBSCRIBED rather than SILENCED.
							SessionInfo.removeNotAllowedNotifier(notifier
									.getId());

							tv_state.setTextColor(ctx.getResources().getColor(
									R.color.unsubscribed_text_color));
							tv_state.setText(ctx.getResources().getString(
									R.string.Text_Unsubscribed));
							subs_state = SubsState.UNSUBSCRIBED;
							rating_bar.setVisibility(View.GONE);
							tv_rate.setVisibility(View.GONE);
						}
						if (dlg != null) {
							dlg.dismiss();
						}
					}

					@Override
					public void onError(CustomError error) {
						Toast.makeText(ctx,
								"Error updating subscription state.",
								Toast.LENGTH_SHORT).show();
						if (dlg != null) {
							dlg.dismiss();
						}
					}
				});
	}

	/**
	 * Sends the favourite request; whether the notifier ends up favourite comes only from the
	 * reply's isFavorite. response.getContent() must be non-null on success, because it is
	 * dereferenced.
	 */
	public void favorite() {
		showDialog(2, "");
		NotifiersRequests.favorite(SessionInfo.getUserID(), notifier.getId(),
				new RequestListener<Subscription>() {

					@Override
					public void onComplete(CustomResponse<Subscription> response) {
						Toast.makeText(ctx, "Subscription state updated.",
								Toast.LENGTH_SHORT).show();
						notifier.setSubscription(response.getContent());

						if (response.getContent().isFavorite()) {
							// The silenced state is kept from SessionInfo, so favouriting a
							// silenced notifier yields FAVSIL and not FAVORITE.
							if (!SessionInfo.isNotAllowedNotifier(notifier
									.getId())) {
								tv_state.setText(ctx.getResources().getString(
										R.string.Text_Subscribed_Favourite));
								subs_state = SubsState.FAVORITE;
							} else {
								tv_state.setText(ctx.getResources().getString(
										R.string.Text_FavSil));
								subs_state = SubsState.FAVSIL;
							}
						} else {
							if (!SessionInfo.isNotAllowedNotifier(notifier
									.getId())) {
								tv_state.setText(ctx.getResources().getString(
										R.string.Text_Subscribed));
								subs_state = SubsState.SUBSCRIBED;
							} else {
								tv_state.setText(ctx.getResources().getString(
										R.string.Text_Silenced));
								subs_state = SubsState.SILENCED;
							}
						}
						if (dlg != null) {
							dlg.dismiss();
						}
					}

					@Override
					public void onError(CustomError error) {
						Toast.makeText(ctx,
								"Error updating subscription state.",
								Toast.LENGTH_SHORT).show();
						if (dlg != null) {
							dlg.dismiss();
						}
					}
				});
	}

	/**
	 * Works locally with no server request. It needs notifier to have a subscription, since
	 * getSubscription() is dereferenced. The silenced mark is stored in SessionInfo's not-allowed
	 * list, which onCreate and favorite read back.
	 */
	public void activateNotif(final boolean activate) {
		if (activate) {
			notifier.getSubscription().setNotifications(true);
			SessionInfo.removeNotAllowedNotifier(notifier.getId());
			if (notifier.getSubscription().isFavorite()) {
				tv_state.setText(ctx.getResources().getString(
						R.string.Text_Subscribed_Favourite));
				subs_state = SubsState.FAVORITE;
			} else {
				tv_state.setText(ctx.getResources().getString(
						R.string.Text_Subscribed));
				subs_state = SubsState.SUBSCRIBED;
			}
		} else {
			notifier.getSubscription().setNotifications(false);
			SessionInfo.addNotAllowedNotifier(notifier.getId());
			if (notifier.getSubscription().isFavorite()) {
				tv_state.setText(ctx.getResources().getString(
						R.string.Text_FavSil));
				subs_state = SubsState.FAVSIL;
			} else {
				tv_state.setText(ctx.getResources().getString(
						R.string.Text_Silenced));
				subs_state = SubsState.SILENCED;
			}
		}
	}

	/**
	 * FAVSIL is favourite and silenced; SILENCED is subscribed and silenced.
	 */
	private enum SubsState {
		FAVORITE, SUBSCRIBED, UNSUBSCRIBED, SILENCED, FAVSIL
	}

	/**
	 * Reuses one CustomDialog. The default back-key handler only dismisses it; type 2 replaces
	 * that handler with one that also leaves the screen through onBackPressed. Both handlers
	 * return true, so every key is consumed while the dialog shows.
	 */
	private void showDialog(int dlgtypeCustomMessage, String message) {
		if (dlg == null) {
			dlg = new CustomDialog(ctx);
		}
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dlg.dismiss();
				}
				return true;
			}
		});
		switch (dlgtypeCustomMessage) {
		case 2:
			// Back key also leaves the screen while this dialog type is shown
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						onBackPressed();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;
		default:
			break;
		}
		dlg.showGVDialog(dlgtypeCustomMessage, message);
	}

	/**
	 * Only type 1 fills in the name, size and buttons; any other type shows the dialog as
	 * previously configured.
	 */
	private void showAttachmentDialog(int dlgtypeCustomMessage) {
		if (adlg == null) {
			adlg = new AttachmentDialog(ctx);
		}

		switch (dlgtypeCustomMessage) {
		case 1:
			adlg.setDocNameText(doc_name);
			adlg.setDocSizeText(size);

			// Generic download MIME types are rewritten to application/pdf on notifier itself,
			// before DownloadFile receives the type.
			if (notifier.getCatalogType()!=null && (notifier.getCatalogType().contains("application/x-download")||notifier.getCatalogType().contains("application/download"))){
				notifier.setCatalogType("application/pdf");
			}
			
			final String urlFile = ConnectionConfig.getEnvironment() + "notifier/file" + "?mobile="
					+ SessionInfo.getMobile() + "&prefix="
					+ SessionInfo.getPrefix() + "&code="
					+ SessionInfo.getHashCode() + "&notifier="
					+ notifier.getId();

			adlg.showBtnDownload();
			adlg.setDownloadButtonCustomClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both buttons start DownloadFile with the same URL, differing only in PREVIEW
					// or SHARE. dlg is passed as is and is still null if showDialog has not run
					// yet.
					new DownloadFile(CustomApplication.ActionType.PREVIEW, ctx,
							notifier.getCatalogType(), notifier.getCatalogName(),
							urlFile, dlg).execute();
					adlg.dismiss();
				}
			});

			adlg.showBtnShare();
			adlg.setShareButtonCustomClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new DownloadFile(CustomApplication.ActionType.SHARE, ctx,
							notifier.getCatalogType(), notifier.getCatalogName(),
							urlFile, dlg).execute();
					adlg.dismiss();
				}
			});
			break;
		default:
			break;
		}
		adlg.showGVDialog(dlgtypeCustomMessage);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent;

		Logger.i(TAG, "Notifier before onBackPressed :" + notifier.toString());

		// Any difference by Notifier.equals returns the changed notifier with RESULT_OK.
		if (!notifier.equals(notifier_old)) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("notifier", notifier);

			// The flag is added only when the subscription flips between null and non-null. A
			// score or favourite change alone returns RESULT_OK without it.
			if ((notifier.getSubscription() == null && notifier_old
					.getSubscription() != null)
					|| (notifier.getSubscription() != null && notifier_old
							.getSubscription() == null)) {
				returnIntent.putExtra("subscription_changed", true);
			}

			Logger.i(TAG, "Notifier onBackPressed :" + notifier.toString());
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {

			// Unchanged notifier: RESULT_CANCELED with an empty intent.
			intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
	
	private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matches the action used by the IntentFilter in onResume. Both coordinates must be
			// present before either is taken.
			if (intent.getAction().equals(
					context.getPackageName() + ".LocationServiceUpdate")) {
				if (intent.hasExtra("longitude") && intent.hasExtra("latitude")) {

					my_longitude = intent.getExtras().getDouble("longitude");
					my_latitude = intent.getExtras().getDouble("latitude");
					// Redraws both markers so the own-position marker follows the received
					// coordinates, once there is a map to draw on.
					if (mMap != null)
						setUpMap();
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The activity has become visible (it is now "resumed").

		Intent in = new Intent(ctx, CustomLocationListener.class);
		// "startListening" here is paired with "stopListening" in onPause, so the location service
		// runs only while this screen is resumed.
		in.setAction("startListening");
		startService(in);

		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".LocationServiceUpdate");

		// Registered on the application context, so it must be unregistered on that same context
		// in onPause. The pairing makes each resume register exactly once.
		getApplicationContext().registerReceiver(mLocationReceiver,
				intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();

		Intent in = new Intent(ctx, CustomLocationListener.class);
		in.setAction("stopListening");
		startService(in);

		// Without this, the application-context receiver would outlive the pause and keep
		// redrawing the map.
		getApplicationContext().unregisterReceiver(mLocationReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing before clearing stops the dialog window from outliving the activity.
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only defers to the superclass; no views are rebuilt here.
		super.onConfigurationChanged(newConfig);
	}
}
