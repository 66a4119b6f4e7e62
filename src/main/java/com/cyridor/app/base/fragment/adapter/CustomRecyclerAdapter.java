/*
 * Builds a RecyclerView list from CustomItem models, each of which names its view type and the
 * CustomItemViewHolder class that displays it. Hidden items stay in mCustomItems but are skipped
 * when positions are mapped to items, so counts and positions cover only visible items. The view
 * type doubles as a layout resource id: onCreateViewHolder inflates it and builds the registered
 * holder class by reflection. Items subscribe in addItem, unsubscribe in removeItem, and call
 * refreshItem to update their own row.
 */
package com.cyridor.app.base.fragment.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyridor.app.base.CyriDorAppBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private ArrayList<CustomItem> mCustomItems = new ArrayList<>();
	/**
	 * Filled by addItem. A later item with the same view type replaces the holder class registered
	 * for it, and removeItem leaves entries in place.
	 */
	private HashMap<Integer,Class<? extends CustomItemViewHolder>> viewTypeViewHolderMap = new HashMap<>();
	private CyriDorAppBase mApp;

	/**
	 * Constructor
	 */
	public CustomRecyclerAdapter(Activity activity)
	{
		mApp = (CyriDorAppBase) activity.getApplication();
	}
	
	/**
	 * Base model for an item in the list
	 *
	 */
	public static abstract class CustomItem {
		private final Class<? extends CustomItemViewHolder> viewHolderClass;
		private CustomRecyclerAdapter adapter;
		private boolean hidden = false;
		private int viewType;

		public CustomItem(int viewType, Class<? extends CustomItemViewHolder> viewHolderClass) {
			this.viewType = viewType;
			this.viewHolderClass = viewHolderClass;
			// shouldHide runs inside this constructor, before a subclass constructor body, so it
			// sees subclass fields at their default values.
			hidden = shouldHide();
		}

		public abstract boolean isClickable();
		public abstract void subscribe();
		public abstract void unsubscribe();
		public abstract void onClick();
		public abstract boolean shouldHide();

		public CustomRecyclerAdapter getAdapter() {
			return adapter;
		}

		public Class<? extends CustomItemViewHolder> getViewHolderClass() {
			return viewHolderClass;
		}

		public int getViewType() {
			return viewType;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setAdapter(CustomRecyclerAdapter adapter) {
			this.adapter = adapter;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}
	}

	public static abstract class CustomItemViewHolder<T extends CustomItem> extends RecyclerView.ViewHolder {
		public CustomItemViewHolder(View itemView) {
			super(itemView);
		}

		public void onBind(T customItem) {
			bind(customItem);
		}

		protected abstract void bind(T customItem);
	}
	
	/**
	 * Converts a visible position to a list index by subtracting the hidden items seen so far.
	 * With A visible, B hidden and C visible, position 1 reaches C at index 2 after one hidden
	 * item, since 2 - 1 = 1. Returns null past the last visible item.
	 */
	public CustomItem getCustomItemAtPosition(int position)
	{
		int hiddenNumberUpToPos = 0;
		for (int i = 0; i < mCustomItems.size(); i++){
			CustomItem customItem = mCustomItems.get(i);
			if (!customItem.isHidden()){
				if (i - hiddenNumberUpToPos == position){
					return customItem;
				}
			}else {
				hiddenNumberUpToPos++;
			}
		}
		return null;
	}
	
	@Override
	public int getItemCount() {
		// don't count items that should be hidden
		int number = 0;
		for (CustomItem customItem:mCustomItems){
			if (!customItem.isHidden()){
				number++;
			}
		}
		return number;
	}

	/**
	 * Counts only the visible items before the match, found with equals, so a hidden item gets the
	 * position it would take if shown. Returns -1 when the item is absent.
	 */
	public int getItemPosition(CustomItem clickedItem){
		int actual = 0;
		for (CustomItem customItem: mCustomItems){
			if (customItem.equals(clickedItem)){
				return actual;
			}else {
				if (!customItem.isHidden()) {
					actual++;
				}
			}
		}
		return -1;
	}

	@Override
	public int getItemViewType(int position){
		CustomItem customItem = getCustomItemAtPosition(position);
		return customItem.getViewType();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
	{
		CustomItem customItem = getCustomItemAtPosition(position);
		if (viewHolder instanceof CustomItemViewHolder){
			CustomItemViewHolder itemViewHolder = (CustomItemViewHolder)viewHolder;
			itemViewHolder.onBind(customItem);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		try {
			Class<? extends CustomItemViewHolder> viewHolderClass = viewTypeViewHolderMap.get(viewType);
			// getConstructor finds only a public constructor taking a single View. Reflection
			// failures throw.
			Constructor<? extends CustomItemViewHolder> constructor = viewHolderClass.getConstructor(View.class);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// The view type itself is inflated as a layout id, so every view type passed to
			// CustomItem must be a layout resource.
			View view = inflater.inflate(viewType, parent, false);
			return constructor.newInstance(view);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Cannot create view holder for view type " + viewType, e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot create view holder for view type " + viewType, e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create view holder for view type " + viewType, e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Cannot create view holder for view type " + viewType, e);
		}
	}

	/**
	 * Can be any extended CustomItem.
	 */
	public void addItem(CustomItem customItem){
		viewTypeViewHolderMap.put(customItem.getViewType(), customItem.getViewHolderClass());
		customItem.setAdapter(this);
		mCustomItems.add(customItem);
		// Subscribes only after the adapter is set and the item is in the list, then rebinds the
		// whole list.
		customItem.subscribe();
		notifyDataSetChanged();
	}

	public void removeItem(CustomItem customItem){
		mCustomItems.remove(customItem);
		customItem.unsubscribe();
		notifyDataSetChanged();
	}

	public void refreshItem(CustomItem customItem){
		int pos = getItemPosition(customItem);
		// The position is taken before the hidden flag changes. With A visible and B hidden but
		// now due to show, pos is 1 and B is inserted there. An item that becomes hidden is
		// removed at its old position, and an unchanged flag just rebinds the row.
		if (!(customItem.isHidden() == customItem.shouldHide())){
			customItem.setHidden(customItem.shouldHide());
			if (customItem.shouldHide()){
				notifyItemRemoved(pos);
			}else{
				notifyItemInserted(pos);
			}
		}else{
			notifyItemChanged(pos);
		}
	}
	
	/**
	 * Calls subscribe on every item, hidden or not, including items that addItem already
	 * subscribed.
	 */
	public void subscribeAll(){
		for (CustomItem objectDataModel: mCustomItems){
			objectDataModel.subscribe();
		}
	}
	
	public void unsubscribeAll(){
		for (CustomItem objectDataModel: mCustomItems){
			objectDataModel.unsubscribe();
		}
	}
}
