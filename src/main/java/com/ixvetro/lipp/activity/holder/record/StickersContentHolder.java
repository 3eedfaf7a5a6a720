/*
 * Lets the user pick stickers for the current Lipp. Each of five category buttons fills one shared
 * adapter with twelve drawable ids and shows a single dialog holding a three-column grid. The
 * holder is the click listener for the category buttons, the dialog's close button and every grid
 * cell, so onClick routes all of them by view id. A cell keeps its drawable id in its view tag;
 * picking it appends that id to currentLipp.stickers, notifies the ContentsListener with
 * TAB_STICKERS and ACTION_STICKER_ADDED, and closes the dialog. refreshViews replays the saved
 * stickers through the same notification.
 */
package com.ixvetro.lipp.activity.holder.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;

import java.util.ArrayList;

public class StickersContentHolder implements View.OnClickListener
{
	public static final int STATE_NONE = 1;
	public static final int ACTION_STICKER_ADDED = 1;

	private View itemView;
	/**
	 * The dialog is built once in the constructor and reused for every category; only the
	 * adapter's contents change between openings.
	 */
	private Dialog stickersDialog;
	private StickersAdapter stickersAdapter;

	// Views
	private View classics, geek, animals, country, hands;

	private Lipp currentLipp;
	private ContentsListener listener;

	public StickersContentHolder(View itemView, ContentsListener listener)
	{
		this.itemView = itemView;

		classics = this.itemView.findViewById(R.id.record_stickers_classics);
		geek = this.itemView.findViewById(R.id.record_stickers_geek);
		animals = this.itemView.findViewById(R.id.record_stickers_animals);
		country = this.itemView.findViewById(R.id.record_stickers_country);
		hands = this.itemView.findViewById(R.id.record_stickers_hands);

		classics.setOnClickListener(this);
		geek.setOnClickListener(this);
		animals.setOnClickListener(this);
		country.setOnClickListener(this);
		hands.setOnClickListener(this);

		// Dialog
		stickersDialog = new Dialog(getContext(), R.style.Theme_Lipp_Dialog_Plain);
		stickersDialog.getWindow().setBackgroundDrawableResource(R.color.black_transparent_80);
		// The content must be set before the findViewById calls below, which search the dialog's
		// layout and would not find the close button or the grid otherwise.
		stickersDialog.setContentView(R.layout.activity_record_holder_contents_stickers);
		stickersDialog.findViewById(R.id.record_stickers_close).setOnClickListener(this);

		RecyclerView recyclerView = stickersDialog.findViewById(R.id.record_stickers_recyclerview);
		// Three columns scrolling vertically, not reversed, so a category of twelve stickers fills
		// four rows.
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));

		// + StickersAdapter
		stickersAdapter = new StickersAdapter();
		recyclerView.setAdapter(stickersAdapter);

		this.listener = listener;
		this.currentLipp = LippApplication.getInstance(getContext()).getCurrentLipp();
	}

	private void notifyAction(int action)
	{
		listener.onContentAction(ContentsHolder.TAB_STICKERS, getCurrentState(), action);
	}

	public int getCurrentState()
	{
		return STATE_NONE;
	}

	private Context getContext()
	{
		return itemView.getContext();
	}

	private Activity getActivity()
	{
		return (Activity) getContext();
	}

	public void refreshViews()
	{
		if (currentLipp.hasStickers())
		{
			// Re-add the stickers one by one so the listener is notified for each
			ArrayList<Integer> oldStickers = new ArrayList<>(currentLipp.stickers);
			// The loop walks the copy, because iterating currentLipp.stickers while adding to it
			// would throw ConcurrentModificationException. Order and duplicates are kept, and the
			// list holds one more entry at each notification: three stored stickers give three
			// notifications, at sizes 1, 2 and 3.
			currentLipp.stickers.clear();
			for (Integer sticker : oldStickers)
			{
				currentLipp.stickers.add(sticker);
				notifyAction(ACTION_STICKER_ADDED);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.record_stickers_close:
				if (stickersDialog != null)
				{
					stickersDialog.dismiss();
				}
				break;

			case R.id.record_stickers_classics:
				// Each category builds a fresh list of resource ids; setStickers copies it and
				// redraws the grid before the dialog is shown.
				ArrayList<Integer> classicStickers = new ArrayList<>();
				classicStickers.add(R.drawable.classics_1f62c);
				classicStickers.add(R.drawable.classics_1f62d);
				classicStickers.add(R.drawable.classics_1f62e);
				classicStickers.add(R.drawable.classics_1f602);
				classicStickers.add(R.drawable.classics_1f606);
				classicStickers.add(R.drawable.classics_1f611);
				classicStickers.add(R.drawable.classics_1f612);
				classicStickers.add(R.drawable.classics_1f613);
				classicStickers.add(R.drawable.classics_1f615);
				classicStickers.add(R.drawable.classics_1f628);
				classicStickers.add(R.drawable.classics_1f631);
				classicStickers.add(R.drawable.classics_1f634);

				stickersAdapter.setStickers(classicStickers);
				stickersDialog.show();
				break;

			case R.id.record_stickers_geek:
				ArrayList<Integer> geekStickers = new ArrayList<>();
				geekStickers.add(R.drawable.geek_1f3a7);
				geekStickers.add(R.drawable.geek_1f3ae);
				geekStickers.add(R.drawable.geek_1f4bb);
				geekStickers.add(R.drawable.geek_1f4f1);
				geekStickers.add(R.drawable.geek_1f5a5);
				geekStickers.add(R.drawable.geek_1f35f);
				geekStickers.add(R.drawable.geek_1f354);
				geekStickers.add(R.drawable.geek_1f453);
				geekStickers.add(R.drawable.geek_1f509);
				geekStickers.add(R.drawable.geek_1f579);
				geekStickers.add(R.drawable.geek_1f933_1f3fd);
				geekStickers.add(R.drawable.geek_2615);

				stickersAdapter.setStickers(geekStickers);
				stickersDialog.show();
				break;

			case R.id.record_stickers_animals:
				ArrayList<Integer> animalStickers = new ArrayList<>();
				animalStickers.add(R.drawable.animals_1f401);
				animalStickers.add(R.drawable.animals_1f404);
				animalStickers.add(R.drawable.animals_1f405);
				animalStickers.add(R.drawable.animals_1f407);
				animalStickers.add(R.drawable.animals_1f408);
				animalStickers.add(R.drawable.animals_1f411);
				animalStickers.add(R.drawable.animals_1f412);
				animalStickers.add(R.drawable.animals_1f415);
				animalStickers.add(R.drawable.animals_1f418);
				animalStickers.add(R.drawable.animals_1f421);
				animalStickers.add(R.drawable.animals_1f422);
				animalStickers.add(R.drawable.animals_1f426);

				stickersAdapter.setStickers(animalStickers);
				stickersDialog.show();
				break;

			case R.id.record_stickers_country:
				ArrayList<Integer> countryStickers = new ArrayList<>();
				countryStickers.add(R.drawable.flags_1f1ea_1f1e6);
				countryStickers.add(R.drawable.flags_1f1ec_1f1e7);
				countryStickers.add(R.drawable.flags_1f1ee_1f1e9);
				countryStickers.add(R.drawable.flags_1f1ee_1f1f3);
				countryStickers.add(R.drawable.flags_1f1ee_1f1f7);
				countryStickers.add(R.drawable.flags_1f1ee_1f1f9);
				countryStickers.add(R.drawable.flags_1f1e7_1f1ea);
				countryStickers.add(R.drawable.flags_1f1e7_1f1f7);
				countryStickers.add(R.drawable.flags_1f1e9_1f1f0);
				countryStickers.add(R.drawable.flags_1f1f2_1f1fe);
				countryStickers.add(R.drawable.flags_1f1fa_1f1f2);
				countryStickers.add(R.drawable.flags_1f1fc_1f1eb);

				stickersAdapter.setStickers(countryStickers);
				stickersDialog.show();
				break;

			case R.id.record_stickers_hands:
				ArrayList<Integer> handStickers = new ArrayList<>();
				handStickers.add(R.drawable.hands_1f44a);
				handStickers.add(R.drawable.hands_1f44b);
				handStickers.add(R.drawable.hands_1f44c);
				handStickers.add(R.drawable.hands_1f44d);
				handStickers.add(R.drawable.hands_1f44e);
				handStickers.add(R.drawable.hands_1f44f);
				handStickers.add(R.drawable.hands_1f91a);
				handStickers.add(R.drawable.hands_1f448);
				handStickers.add(R.drawable.hands_1f449);
				handStickers.add(R.drawable.hands_1f595);
				handStickers.add(R.drawable.hands_1f918);
				handStickers.add(R.drawable.hands_270c);

				stickersAdapter.setStickers(handStickers);
				stickersDialog.show();
				break;

			// Cell clicks arrive here because StickerViewHolder registers this holder as the
			// listener, so the root view of the cell layout must carry this id. bindSticker stored
			// the tag as an autoboxed int, hence the Integer cast.
			case R.id.item_sticker_image:
				if (stickersDialog != null)
				{
					Integer stickerId = (Integer) v.getTag();
					currentLipp.stickers.add(stickerId);
					notifyAction(ACTION_STICKER_ADDED);
					stickersDialog.dismiss();
				}
				break;
		}
	}

	/**
	 * Grid adapter over a single list of drawable ids. The list stays null until setStickers is
	 * first called.
	 */
	private class StickersAdapter extends RecyclerView.Adapter<StickerViewHolder>
	{
		private ArrayList<Integer> stickers;

		@Override
		public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false));
		}

		@Override
		public void onBindViewHolder(StickerViewHolder holder, int position)
		{
			holder.bindSticker(getItem(position));
		}

		@Override
		public int getItemCount()
		{
			// Before any category is opened the list is null, and it is reported as an empty grid.
			return (stickers == null) ? 0 : stickers.size();
		}

		private int getItem(int position)
		{
			// Unboxes the stored Integer; position must be between 0 and getItemCount minus one.
			return stickers.get(position);
		}

		public void setStickers(ArrayList<Integer> stickers)
		{
			// Copies the list so the adapter no longer depends on the caller's list, then redraws
			// every cell because the whole set is replaced.
			this.stickers = new ArrayList<>(stickers);
			notifyDataSetChanged();
		}
	}

	/**
	 * Casts the cell root to ImageView, so item_sticker must have an ImageView as its root view.
	 */
	private class StickerViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView sticker;

		public StickerViewHolder(View itemView)
		{
			super(itemView);
			sticker = (ImageView) itemView;
			// Cell clicks go to the outer holder's onClick, which handles them in the
			// item_sticker_image case.
			this.itemView.setOnClickListener(StickersContentHolder.this);
		}

		public void bindSticker(int item)
		{
			sticker.setImageResource(item);
			// The tag keeps the drawable id for onClick to read back. It is rewritten on each
			// bind, so a recycled cell always reports the sticker it currently shows.
			sticker.setTag(item);
		}

	}
}
