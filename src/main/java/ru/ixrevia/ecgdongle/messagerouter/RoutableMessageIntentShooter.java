/*
 * Starts an activity carrying a RoutableMessage and unpacks it again on the receiving side. send
 * wraps the payload in a message positioned at the start of routeTags and puts it into a Bundle
 * under the key messageRouter.message. It then stores that Bundle in the Intent under the same
 * key, and fromIntent reverses these steps. The shooter is itself Parcelable: it stores its route
 * tags and the target activity's class name so it can be handed to another component.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

import logging.Logger;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;

/**
 * Бросатель Intent'ов для сообщений.
 */
public class RoutableMessageIntentShooter <T extends Parcelable> implements Parcelable {

	private final List<String> routeTags;
	private final Class targetActivity;

	public RoutableMessageIntentShooter(Class targetActivity, List<String> routeTags) {
		this.targetActivity = targetActivity;
		this.routeTags = routeTags;
	}

	public static RoutableMessage fromIntent(Intent fromIntent) {
		if (fromIntent.hasExtra("messageRouter.message")) {
			Bundle data = fromIntent.getBundleExtra("messageRouter.message");
			if (data != null) {
				// Set before getParcelable so the received Bundle can resolve RoutableMessage and
				// the classes of its payload.
				data.setClassLoader(RoutableMessage.class.getClassLoader());
				return data.getParcelable("messageRouter.message");
			}
		}
		return null;
	}

	public void send(Context context, Parcelable payload) {
		RoutableMessage m = new RoutableMessage(routeTags, payload);
		Intent intent = new Intent(context, targetActivity);
		Bundle data = new Bundle();
		data.putParcelable("messageRouter.message", m);
		intent.putExtra("messageRouter.message", data);
		context.startActivity(intent);
	}

	protected RoutableMessageIntentShooter(Parcel in) {
		routeTags = in.createStringArrayList();
		final String targetActivityName = in.readString();
		Class targetActivity;
		try {
			targetActivity = Class.forName(targetActivityName);
		} catch (Exception e) {
			Log.e("RMIS", "RoutableMessageIntentShooter: ", e);
			Logger.logException(e);
			// An unknown or unloadable class name is logged and replaced with
			// MainActivityEcgStick, so a class-lookup failure that throws an Exception does not
			// abort reading the parcel.
			targetActivity = MainActivityEcgStick.class;
		}
		this.targetActivity = targetActivity;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(routeTags);
		dest.writeString(targetActivity.getName());
	}

	public static final Creator<RoutableMessageIntentShooter> CREATOR = new Creator<RoutableMessageIntentShooter>() {
		@Override
		public RoutableMessageIntentShooter createFromParcel(Parcel in) {
			return new RoutableMessageIntentShooter(in);
		}

		@Override
		public RoutableMessageIntentShooter[] newArray(int size) {
			return new RoutableMessageIntentShooter[size];
		}
	};
}
