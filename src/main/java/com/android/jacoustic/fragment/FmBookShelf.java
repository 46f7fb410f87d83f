/*
 * Hosts three child lists in one container: an FmBookShelfList for bought books, an FmDownload,
 * and an FmBookShelfList for collected books. Three radio buttons switch between them. initViews
 * finds or creates the children, then checks the bought button so its listener shows the first
 * list. Switching tabs only shows and hides the children; they stay added. A shared isList flag is
 * pushed to all three children; it is flipped by the navigation-bar button that setRightImage
 * wires on the host activity.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.ViewInject;

public class FmBookShelf extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

	@ViewInject(id = R.id.vp_content)
	private ForbidScrollViewPager mPager;
	@ViewInject(id = R.id.rb_buyed)
	private RadioButton mRbBuyed;
	@ViewInject(id = R.id.rb_downloaded)
	private RadioButton mRbDownloaded;
	@ViewInject(id = R.id.rb_collected)
	private RadioButton mRbCollected;
	private FmBookShelfList mBuyed;
	private FmDownload mDownloaded;
	private FmBookShelfList mCollected;
	/**
	 * Display mode shared by all three children; true at start.
	 */
	private boolean isList = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_book_shelf, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	protected void initViews(View view) {
		super.initViews(view);
		// The lists are this fragment's children: its own manager keeps them (and brings them back
		// when the fragment is restored), so they are found by their tags and added only once.
		mBuyed = (FmBookShelfList) getChildFragmentManager().findFragmentByTag("buyed");
		mDownloaded = (FmDownload) getChildFragmentManager().findFragmentByTag("downloaded");
		mCollected = (FmBookShelfList) getChildFragmentManager().findFragmentByTag("collected");
		// Only mBuyed is tested: the three children are added in one transaction, so they are
		// taken to be present or missing together.
		if (mBuyed == null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(Constant.TAG,
					FmBookShelfList.ShelfType.BUYED);
			mBuyed = (FmBookShelfList) Fragment.instantiate(
					getActivity(), FmBookShelfList.class.getName(), bundle);
			mDownloaded = (FmDownload) Fragment.instantiate(
					getActivity(), FmDownload.class.getName());
			Bundle collectedBundle = new Bundle();
			collectedBundle.putSerializable(Constant.TAG,
					FmBookShelfList.ShelfType.COLLECTED);
			mCollected = (FmBookShelfList) Fragment.instantiate(
					getActivity(), FmBookShelfList.class.getName(),
					collectedBundle);
			getChildFragmentManager()
			.beginTransaction()
			.add(R.id.ll_content, mBuyed, "buyed")
			.add(R.id.ll_content, mDownloaded, "downloaded")
			.add(R.id.ll_content, mCollected, "collected")
			.commit();
		}
		// The listeners are attached before the bought button is checked, so that when the check
		// changes its state it reaches onCheckedChanged and shows the first list.
		mRbBuyed.setOnCheckedChangeListener(this);
		mRbDownloaded.setOnCheckedChangeListener(this);
		mRbCollected.setOnCheckedChangeListener(this);
		mRbBuyed.setChecked(true);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener also fires when a button is unchecked; only the newly checked button
		// selects which child to show.
		if (isChecked) {
			if (buttonView == mRbBuyed) {
				changeFragment(0);
			} else if (buttonView == mRbDownloaded) {
				changeFragment(1);
			} else if (buttonView == mRbCollected) {
				changeFragment(2);
			}
		}
	}
	
	/**
	 * Each case shows one child and hides the other two in a single transaction, leaving exactly
	 * one list visible; a position outside 0 to 2 does nothing.
	 */
	private void changeFragment(int position) {
		switch (position) {
		case 0:
			getChildFragmentManager()
			.beginTransaction()
			.show(mBuyed)
			.hide(mDownloaded)
			.hide(mCollected)
			.commit();
			break;
		case 1:
			getChildFragmentManager()
			.beginTransaction()
			.hide(mBuyed)
			.show(mDownloaded)
			.hide(mCollected)
			.commit();
			break;
		case 2:
			getChildFragmentManager()
			.beginTransaction()
			.hide(mBuyed)
			.hide(mDownloaded)
			.show(mCollected)
			.commit();
			break;

		}
	}
	
	/**
	 * Flips the mode and sets the navigation icon (grid icon while in list mode, list icon
	 * otherwise), then passes the new mode to every child.
	 */
	private void toggleList() {
		isList = !isList;
		if (isList) {
			((ActMain) getActivity()).getNavigationBar().setRightImage(
					R.drawable.icon_grid);
		} else {
			((ActMain) getActivity()).getNavigationBar().setRightImage(
					R.drawable.icon_list);
		}
		mBuyed.setIsList(isList);
		mCollected.setIsList(isList);
		mDownloaded.setIsList(isList);
	}

	/**
	 * Sets the icon for the current mode without flipping it and points the right button at
	 * toggleList. getActivity() must be an attached ActMain, or the cast fails.
	 */
	public void setRightImage() {
		if (isList) {
			((ActMain) getActivity()).getNavigationBar().setRightImage(
					R.drawable.icon_grid);
		} else {
			((ActMain) getActivity()).getNavigationBar().setRightImage(
					R.drawable.icon_list);
		}
		((ActMain) getActivity()).getNavigationBar().setRightClick(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				toggleList();
			}
		});
	}
}
