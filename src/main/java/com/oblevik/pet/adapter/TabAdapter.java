package com.oblevik.pet.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The page count comes from titles, not from the fragments supplied. Positions past the supplied
 * fragments, or past 2, get null, so titles needs exactly one title per fragment.
 */
public class TabAdapter extends FragmentPagerAdapter {
	
	private Fragment firstFragment,secondFragment,thirdFragment;
	private String[] titles;
	
	public TabAdapter(FragmentManager fm, Fragment firstFragment, Fragment secondFragment, String[] titles) {
		super(fm);
		this.firstFragment = firstFragment;
		this.secondFragment = secondFragment;
		this.titles = titles;
	}
	
	public TabAdapter(FragmentManager fm, Fragment firstFragment, Fragment secondFragment, Fragment thirdFragment, String[] titles){
		super(fm);
		this.firstFragment = firstFragment;
		this.secondFragment = secondFragment;
		this.thirdFragment = thirdFragment;
		this.titles = titles;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = this.firstFragment;
			break;
		case 1:
			fragment = this.secondFragment;
			break;
		case 2:
			fragment = this.thirdFragment;
			break;
		default:
			break;
		}
		return fragment;
	}
	
	@Override
	public int getCount() {
		return titles.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
