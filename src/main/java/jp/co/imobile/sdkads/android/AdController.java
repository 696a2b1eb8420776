package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds an ad to a row of the app's ad layout: the views with the ids imobile_title, imobile_description,
 * imobile_sponsored (TextViews) and imobile_image (an ImageView), each one optional.
 */
class AdController {
	private final TextView title;
	private final TextView description;
	private final TextView sponsored;
	private final ImageView image;
	private ImobileSdkAdsNativeAdData bound;

	AdController(View row, Context context) {
		title = (TextView) find(row, context, "imobile_title");
		description = (TextView) find(row, context, "imobile_description");
		sponsored = (TextView) find(row, context, "imobile_sponsored");
		image = (ImageView) find(row, context, "imobile_image");
	}

	private static View find(View row, Context context, String name) {
		return row.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
	}

	void clear() {
		bound = null;
		setText(title, "");
		setText(description, "");
		setText(sponsored, "");
		if (image != null) {
			image.setImageDrawable(null);
		}
	}

	/** Shows the ad; its image comes when it has loaded, unless the row has been given another ad by then. */
	void bind(Context context, final ImobileSdkAdsNativeAdData data) {
		bound = data;
		setText(title, data.getTitle());
		setText(description, data.getDescription());
		setText(sponsored, data.getSponsored());
		if (image != null) {
			data.getAdImage((Activity) context, new ImobileSdkAdListener() {
				@Override
				public void onNativeAdImageReciveCompleted(Bitmap nativeAdImage) {
					if (bound == data) {
						image.setImageBitmap(nativeAdImage);
					}
				}
			});
		}
	}

	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
		}
	}
}
