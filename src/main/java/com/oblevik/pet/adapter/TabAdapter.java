package com.oblevik.pet.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The page count comes from tag, not from the fragments supplied. Positions past the supplied
 * fragments, or past 2, get null, so tag needs exactly one title per fragment.
 */
public class TabAdapter extends FragmentPagerAdapter {
	
	private Fragment firstFragment,secondFragment,thirdFragment;
	private String[] tag;
	
	public TabAdapter(FragmentManager fm, Fragment f1, Fragment f2, String[] tag) {
		super(fm);
		this.firstFragment = f1;
		this.secondFragment = f2;
		this.tag = tag;
	}
	
	public TabAdapter(FragmentManager fm, Fragment f1, Fragment f2, Fragment f3, String[] tag){
		super(fm);
		this.firstFragment = f1;
		this.secondFragment = f2;
		this.thirdFragment = f3;
		this.tag = tag;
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
		return tag.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return tag[position];
	}

}
