/*
 * Fragment base that caches the application, its AppAction and the current AVUser in onCreate for
 * subclasses; user is read once there, so a later change of user is not seen.
 */
package com.oblevik.pet.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.avos.avoscloud.AVUser;
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.remote.AppAction;

public class FragmentBase extends Fragment{

	public AppAction appAction;
	public PetApplication application;
	protected AVUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (PetApplication) getActivity().getApplication();
		appAction = application.getAppAction();
		user = AVUser.getCurrentUser();
	}
	
}
