/*
 * Fills a fixed set of icon views with promoted apps that are not installed, in the order of APPS.
 * setViewIds must be called before showPromos, which reads viewIds. showPromos refreshes each
 * app's install state, hides every slot, then gives slots to uninstalled apps; tapping an icon
 * opens that app's store page through openMarket. getPackageName maps an item's index to its
 * package name.
 */
package com.caltaro.fakecall.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoList {
	
	/**
	 * Array order is display priority; each number is the index passed to getPackageName and used
	 * in the icon's drawable name.
	 */
	public static final PromoItem[] APPS = new PromoItem[] {
		new PromoItem(15),
		new PromoItem(4),
		new PromoItem(12),
		new PromoItem(0),
		new PromoItem(17),
		new PromoItem(5),
		new PromoItem(14),
		new PromoItem(8),
		new PromoItem(6),
		new PromoItem(2),
		new PromoItem(11),
		new PromoItem(13),
		new PromoItem(3),
		new PromoItem(16),
		new PromoItem(1),
		new PromoItem(9),
		new PromoItem(10)
	};

	static int[] viewIds;
	/**
	 * Rebuilt on each showPromos call and holds only the items that got a view.
	 */
	static ArrayList<PromoItem> items;
	
	public static void setViewIds(int[] viewids){
		viewIds = viewids;
	}
	
	public static void showPromos(final Activity act) {

		for (int i =0;i<APPS.length;i++){
			// Stored on the shared static items, so it is refreshed on every call.
			APPS[i].installed = isInstalled(getPackageName(APPS[i].index), act);

		}
		items = new ArrayList<PromoItem>();
		for (int i =0;i<viewIds.length;i++){			
			ImageView icon;
			icon = (ImageView) act.findViewById(viewIds[i]);
			// Hiding every slot first leaves the unused ones invisible when fewer apps need
			// showing.
			icon.setVisibility(View.INVISIBLE);
		}
		int slot = 0;
		for (int i = 0; i < APPS.length; i++) {
			// slot counts slots used; once every view id is used, the remaining apps are skipped.
			if (slot<viewIds.length){
				final PromoItem item = APPS[i];
				// Installed apps take no slot: with three view ids, if the first app in APPS is
				// installed and the next three are not, those three fill the slots in order.
				if (!item.installed) {
					ImageView icon;
					icon = (ImageView) act.findViewById(viewIds[slot]);
					if (icon != null){
						items.add(item);
						icon.setImageResource(item.getIconResId(act));
						icon.setVisibility(View.VISIBLE);
						icon.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// item is final and declared anew each time round the loop, so
								// each listener opens its own app.
								openMarket(act, getPackageName(item.index));
								
							}
						});
						item.viewId = viewIds[slot];
						
					}
					// slot also advances when the view is missing, so a missing view still uses up
					// its slot and that app is not shown.
					slot++;
				}
			}
		}
	}

	public static void openMarket(Context ctx, String packageName) {
		// The market: scheme needs a store app; if no activity handles it, startActivity throws
		// and the web store page is tried instead.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			ctx.startActivity(intent);
		}
	}

	private static boolean isInstalled(String packageName, Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// becomes false.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}


	/**
	 * Indexes that have no case return the text "null".
	 */
	private final static String getPackageName(int index) {
		switch (index) {

		case 0:
			return "com.caltaro.antimosquitoprank";
		case 1:
			return "com.caltaro.dogwhistle";
		case 2:
			return "com.caltaro.thermometer";
		case 3:
			return "com.caltaro.voice";
		case 4:
			return "com.caltaro.transparentphone";
		case 5:
			return "com.caltaro.nightvisioncamera";
		case 6:
			return "com.caltaro.thermalcamera";		
		case 8:
			return "com.caltaro.cartooncamera";
		case 9:
			return "com.caltaro.hacktheworld";
		case 10:
			return "com.caltaro.dogvision";
		case 11:
			return "com.caltaro.fireworks2015";
		case 12:
			return "com.caltaro.megazoomcamera";
		case 13:
			return "com.caltaro.flashlight";
		case 14:
			return "com.caltaro.soundmeterhd";
		case 15:
			return "com.caltaro.whistlephonefinder";
		case 16:
			return "com.caltaro.santavoice";
		case 17:
			return "com.caltaro.metaldetectorhd";
		default:
			return "null";
		}

	}
}
