/*
 * Builds a share chooser limited to apps whose package names appear in a priority list.
 * setAppOrder fills a static list shared by every instance. noAppToShare queries the activities
 * that accept ACTION_SEND for the share type and keeps one intent per matching priority entry.
 * share then sorts those intents by priority and starts the chooser; it does nothing until
 * noAppToShare has run and found at least one app.
 */
package com.priletra.android.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Share {

	public static final String GMAIL = "com.google.android.gm";
	public static final String TEXT = "text/plain";
	public static final String CLIPBOARD = "SendTextToClipboardActivity";
	public static final String DROPBOX_MAILBOX = "com.mailboxapp";
	public static final String FACEBOOK = "com.facebook.katana";
	public static final String DROPBOX = "com.dropbox.android";
	public static final String FACEBOOK_MESSENGER = "com.facebook.orca";
	public static final String SKYPE = "com.skype.raider";
	public static final String WHATSAPP = "com.whatsapp";
	public static final String HANGOUTS = "com.google.android.talk";
	public static final String VIBER = "com.viber.voip";
	public static final String GOOGLE_MESSENGER = "com.google.android.apps.messaging";
	public static final String LENOVO_MESSENGER = "com.lenovo.ideafriend";
	public static final String HTC_MESSENGER = "com.htc.sense.mms";
	public static final String SAMSUNG_MESSENGER = "com.android.mms";
	public static final String SONY_MESSENGER = "com.sonyericsson.conversations";
	public static final String GOOGLE_PLUS = "com.google.android.apps.plus";
	public static final String KEEP = "com.google.android.keep";
	private static final String DOCS = "com.google.android.apps.docs";
	public static final String GOOGLE_INBOX = "com.google.android.apps.inbox";
	public static final String FACEBOOK_LITE = "com.facebook.lite";

	/**
	 * Only the initial capacity of appPriority; more entries can still be stored.
	 */
	public static final int appCount = 20;
	/**
	 * Static, so setAppOrder from any instance replaces the order for all of them; keys are the
	 * positions 0..n-1.
	 */
	private static SparseArray<String> appPriority = new SparseArray<String>(appCount);

	private Activity activity;
	private String shareType;
	private List<ShareUnit> intents;

	public Share(Activity activity, String shareType, String... appPriority) {
		this(activity, shareType);
		setAppOrder(appPriority);
	}

	public Share(Activity activity, String shareType) {
		this.activity = activity;
		this.shareType = shareType;
	}

	public static void setAppOrder(String... appPriority) {
		if (appPriority != null) {
			Share.appPriority.clear();
			for (int i = 0; i < appPriority.length; i++) {
				String name = appPriority[i];
				// The clipboard entry is stored as the Docs package; checkApp then accepts a Docs
				// activity only if its ResolveInfo text names the clipboard activity.
				if (name.equals(CLIPBOARD)) {
					name = DOCS;
				}

				Share.appPriority.put(i, name);
			}
		}
	}

	public boolean noAppToShare() {
		boolean result = true;

		final PackageManager packageManager = activity.getPackageManager();
		if (packageManager != null) {
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType(shareType);

			final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(sendIntent, 0);
			if (resInfo != null && !resInfo.isEmpty()) {
				// Rebuilt on each call, so calling again replaces the intents from an earlier
				// query.
				intents = new ArrayList<Share.ShareUnit>();

				for (final ResolveInfo info : resInfo) {
					final String packageName = info.activityInfo.packageName;
					checkApp(packageName, info);
				}

				result = intents.isEmpty();
			}
		}

		return result;
	}

	private void checkApp(String packageName, ResolveInfo info) {
		// get(i) works as a position lookup because setAppOrder uses the positions 0..n-1 as keys.
		// A package listed twice gets one intent per listing.
		for (int i = 0; i < appPriority.size(); i++) {
			String app = appPriority.get(i);
			if (app.equals(packageName)) {
				if (app.equals(DOCS)) {
					if (info.toString().contains(CLIPBOARD)) {
						createIntent(packageName, i);
					}
				} else {
					createIntent(packageName, i);
				}
			}
		}

	}

	private void createIntent(String packageName, int index) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(shareType);
		intent.setPackage(packageName);

		intents.add(new ShareUnit(index, intent));
	}

	public void share(String link, String chooseTitle, int requestCode) {
		if (intents != null && intents.size() != 0) {
			Collections.sort(intents);

			List<Intent> sortedIntents = new ArrayList<Intent>();
			for (ShareUnit item : intents) {
				Intent intent = item.getIntent();
				intent.putExtra(Intent.EXTRA_TEXT, link);
				sortedIntents.add(intent);
			}

			// The last, lowest-priority intent becomes the chooser's main target and the rest go
			// in as initial intents. For example, the order WhatsApp, Viber, Skype with all three
			// installed makes Skype the main target and adds WhatsApp and Viber as initial
			// intents.
			Intent mainIntent = sortedIntents.remove(sortedIntents.size() - 1);
			Intent chooser = Intent.createChooser(mainIntent, chooseTitle);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, sortedIntents.toArray(new Parcelable[0]));
			activity.startActivityForResult(chooser, requestCode);
		}
	}

	class ShareUnit implements Comparable<ShareUnit> {
		private int index;
		private Intent intent;

		public ShareUnit(int index, Intent intent) {
			this.index = index;
			this.intent = intent;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public Intent getIntent() {
			return intent;
		}

		public void setIntent(Intent intent) {
			this.intent = intent;
		}

		@Override
		public int compareTo(ShareUnit o) {
			// Subtraction cannot overflow for the small non-negative positions used, and the lower
			// index sorts first.
			return index - o.index;
		}

	}

}
