/*
 * Wraps a ListAdapter and interleaves native ad rows among its rows. adPositions holds one flag
 * per displayed row, with true marking an ad slot. prepare rebuilds it from the wrapped adapter's
 * count, then either lays out slots through loadAds or registers a listener on the spot to wait.
 * getView maps each row either to a stocked ad or to the wrapped adapter's row, shifted by the ads
 * counted before it, and asks the first ad's web view for more ads when the stock runs short. The
 * flags stopped, requested and loading gate repeat requests.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImobileSdkAdsNativeInfeedAdapter<T extends ListAdapter> extends
		BaseAdapter {

	List<ImobileSdkAdsNativeAdData> adStock = new ArrayList<ImobileSdkAdsNativeAdData>();
	AtomicBoolean loading = new AtomicBoolean();
	AtomicBoolean stopped = new AtomicBoolean();
	AtomicBoolean requested = new AtomicBoolean();
	LayoutInflater inflater;
	Context context;
	AdDisplayController spot;
	ImobileNativeAdParams adParams;
	int adLayoutResourceId;
	T originalAdapter;
	/**
	 * Rebuilt by prepare on every notifyDataSetChanged. Its size is the wrapped adapter's count
	 * plus the inserted ad slots.
	 */
	List<Boolean> adPositions;

	ImobileSdkAdsNativeInfeedAdapter(Context context,
			AdDisplayController spot, ImobileNativeAdParams adParams,
			T originalAdapter, int layoutResourceId) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.spot = spot;
		this.adParams = adParams;
		this.adLayoutResourceId = layoutResourceId;
		this.originalAdapter = originalAdapter;
		stopped.set(false);
		requested.set(false);
		prepare();
	}

	/**
	 * Counts ad flags at indexes 0 through position inclusive, because the loop breaks after
	 * reading index position. For [false, true, false], position 1 gives 1 and position 2 gives 1,
	 * so an ad row's count includes itself while a content row's count is the ads above it.
	 */
	private int countAdsBefore(int position) {
		ListIterator<Boolean> iterator = adPositions.listIterator();
		int count = 0;
		while (iterator.hasNext()) {
			boolean isAd = iterator.next().booleanValue();
			if (isAd) {
				count++;
			}
			if (iterator.nextIndex() > position) {
				break;
			}
		}
		return count;
	}

	private void prepare() {
		adPositions = new LinkedList<Boolean>();
		for (int i = 0; i < originalAdapter.getCount(); i++) {
			adPositions.add(false);
		}
		// The flags are reset to all-false before this check, so a stopped adapter still mirrors
		// the wrapped adapter with no ad rows.
		if (stopped.get()) {
			return;
		}
		// Slots are laid out at once when the spot is started or ads are already stocked.
		// Otherwise a listener is registered at most once, guarded by requested.
		if (SpotStatus.START == spot.getStatus() || adStock.size() > 0) {
			loadAds();
		} else {
			if (!requested.get()) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				int cacheExpire = spot.getCacheExpire();
				// Example: a cacheExpire of 300 gives a date 300 seconds from now, while zero or
				// negative passes null.
				if (cacheExpire > 0) {
					calendar.add(Calendar.SECOND, cacheExpire);
				}
				final Date expireDate = (cacheExpire > 0) ? calendar.getTime()
						: null;
				spot.registerListener(new ListenerAdapter(this, expireDate));
			}
			requested.set(true);
		}
	}

	/**
	 * The spot's position and interval settings must parse as integers; a non-numeric entry makes
	 * parseInt throw NumberFormatException.
	 */
	final void loadAds() {
		int toBeFilled = 0;

		if (!spot.getInsertPositions().equals("")) {
			String positions = spot.getInsertPositions();
			String[] values = positions.split(",", 0);

			// Positions are 1-based and applied in order to the list as already shifted by earlier
			// inserts. For ten rows, "3,5" puts ads at indexes 2 and 4, and a position past the
			// current size is skipped.
			for (int i = 0; i < values.length; i++) {
				int index = Integer.parseInt(values[i]) - 1;
				if (adPositions.size() > index) {
					adPositions.add(index, true);
					toBeFilled++;
				}
			}
		}

		if (!spot.getInsertInterval().equals("")) {
			int interval = Integer.parseInt(spot.getInsertInterval());
			// The bound uses the growing size, so slots continue through the list's end. Interval
			// 3 over five rows gives [F,F,T,F,F,T,F].
			for (int i = interval - 1; i < adPositions.size(); i += interval) {
				adPositions.add(i, true);
				toBeFilled++;
			}
		}
		// A fresh request for exactly toBeFilled ads goes out only when nothing is stocked.
		// context must be an Activity for the cast to succeed.
		if (adStock.size() == 0) {
			loading.set(true);
			adParams.setRequestAdCount(toBeFilled);
			ImobileSdkAd.getNativeAdData((Activity) this.context, spot.getSpotId(),
					adParams, new AdManagerHolder(this));
		}
	}

	@Override
	public int getCount() {
		return adPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return adPositions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// View type 0 is reserved for ads, so the wrapped adapter's types shift up by one, which
		// matches getViewTypeCount.
		if (((Boolean) getItem(position)).booleanValue()) {
			return 0;
		}
		return originalAdapter.getItemViewType(getOriginalDataPosition(position)) + 1;
	}

	public int getOriginalDataPosition(int measuredPosition) {
		// Example: with an ad at index 1, measured position 2 maps to wrapped position 1.
		return measuredPosition - countAdsBefore(measuredPosition);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For an ad row this count includes the current row, so it is this ad's 1-based number
		// among all slots.
		int adsBeforeInList = countAdsBefore(position);
		int numAdStock = adStock.size();

		if (adPositions.get(position).booleanValue()) {
			// a recycled view without an ad controller tag is replaced by a
			// freshly inflated ad view
			AdController adViewController = null;
			if (convertView == null) {
				convertView = inflater.inflate(adLayoutResourceId, parent,
						false);
				adViewController = new AdController(convertView, context);
				convertView.setTag(adViewController);
			} else {
				Object viewObject = convertView.getTag();
				if (viewObject instanceof AdController) {
					adViewController = (AdController) viewObject;
				} else {
					convertView = inflater.inflate(adLayoutResourceId, parent,
							false);
					adViewController = new AdController(convertView, context);
					convertView.setTag(adViewController);
				}
			}

			// remove leftover data to prevent weird state on reuse
			adViewController.clear();

			// Example: the third ad slot with two ads stocked skips binding, and if no request is
			// in flight the first ad's web view asks for 3 − 2 = 1 more. With an empty stock no
			// refill is sent and the slot stays cleared.
			if (adsBeforeInList <= numAdStock) {
				// when this ad's position doesn't exceed already stocked ads
				ImobileSdkAdsNativeAdData adData = adStock
						.get(adsBeforeInList - 1);
				// subtract 1 from adsBeforeInList to get a zero-based index
				adViewController.bind(context, adData);
				convertView.setOnClickListener(new AdSlotConfig(this, adData));

			} else if (!loading.get() && numAdStock > 0) {
				loading.set(true);
				// request the missing ads through the ad web view
				int idealDifference = adsBeforeInList - numAdStock;
				adStock.get(0)
						.getAdWebView()
						.evaluateScript("javascript:NATVU.getAdInfoRefill('"
								+ idealDifference + "');");
				Logger.debug(new StringBuilder().append("AdRequestCount:")
						.append(idealDifference).append(" NeedAdCount:")
						.append(adsBeforeInList).append(" AdStockCount:")
						.append(numAdStock).append(" position:")
						.append(position).toString());
			}
		} else {
			// Content rows pass the position minus the ads above it, the same mapping as
			// getOriginalDataPosition.
			convertView = originalAdapter.getView(
					position - adsBeforeInList, convertView, parent);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return originalAdapter.getViewTypeCount() + 1;
	}

	@Override
	public void notifyDataSetChanged() {
		// prepare runs first so getCount reflects the rebuilt positions when observers refresh.
		// Because requested stays true, no second listener is registered.
		prepare();
		super.notifyDataSetChanged();
	}
}
