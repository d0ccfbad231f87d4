/*
 * RecyclerView adapter that shows app rows with an icon, a label and a checkbox. Each row's check
 * is kept in checkStates so it survives view recycling. A click also toggles the same position in
 * uninstallApps_Activity.selectedItems, which must hold at least as many entries as there are
 * items.
 */
package com.rentavo.save.free;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UninstallAdapter extends RecyclerView.Adapter {

	List<ListItem> items;
	ArrayList<CheckState> checkStates;
	/**
	 * Static so the static ItemViewHolder can load its typeface and read the screen width; each
	 * new adapter overwrites it.
	 */
	static Context context;

	UninstallAdapter(List<ListItem> items, Context context) {
		checkStates = new ArrayList<>();
		defaultItem = new ListItem();
		this.context = context;
		this.items = items;
	}

	ListItem defaultItem;

	@Override
	public int getItemCount() {
		return items.size();
	}

	public ItemViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.elemento, viewGroup, false);
		return new ItemViewHolder(v);
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		ImageView icon;
		CheckBox checkBox;
		Typeface typeface;

		ItemViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.tv);
			icon = (ImageView) itemView.findViewById(R.id.img);
			checkBox = (CheckBox) itemView.findViewById(R.id.check);
			typeface = Typeface.createFromAsset(context.getAssets(),
					"roboto.ttf");
			title.setTypeface(typeface);
			title.setTextColor(Color.parseColor("#FFFFFF"));
			// The text size is a twentieth of the screen width, e.g. 54 px on a 1080-pixel screen.
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDisplayMetrics().widthPixels / 20);
		}
	}

	public void bindItem(ItemViewHolder holder, final int position) {
		holder.icon.setImageDrawable(items.get(position).icon);
		holder.title.setText(items.get(position).label);
		// Each position keeps one state, made unchecked on its first bind, so a row scrolled back
		// into view shows its own check. Positions may be bound out of order.
		while (checkStates.size() <= position) {
			checkStates.add(new CheckState(false));
		}
		final CheckState state = checkStates.get(position);

		// A recycled holder's listener still belongs to its previous position.
		holder.checkBox.setOnCheckedChangeListener(null);
		// With the listener detached, this setChecked cannot write this row's state into the
		// previous position's CheckState.
		holder.checkBox.setChecked(state.isChecked());
		holder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						state.setChecked(isChecked);

					}
				});
		// Clicks toggle selectedItems apart from the checked-change listener. The position is
		// captured at bind time, so it goes stale if items move without a rebind.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (uninstallApps_Activity.selectedItems.get(position))
					uninstallApps_Activity.selectedItems.set(position, false);
				else
					uninstallApps_Activity.selectedItems.set(position, true);
			}
		});
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	/**
	 * The adapter is raw, so these overrides delegate to typed helpers, and the cast in
	 * onBindViewHolder relies on every holder coming from newViewHolder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int viewType) {
		return newViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((ItemViewHolder) viewHolder, position);
	}
}
