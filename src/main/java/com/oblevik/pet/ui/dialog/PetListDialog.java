/*
 * Dialog that lets the current user pick one of their pets, loaded from the backend. onCreate
 * builds the views, then queryPet fetches the user's pet list in the background and appends it to
 * petBOData, the list handed to the adapter. Picking a row posts an EventBase carrying the chosen
 * PetBO on the default EventBus and closes the dialog. When the user has no pets, the add-pet text
 * opens AddPetActivity instead.
 */
package com.oblevik.pet.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.oblevik.pet.PetApplication;
import com.oblevik.pet.R;
import com.oblevik.pet.activity.AddPetActivity;
import com.oblevik.pet.adapter.PetAdapter;
import com.oblevik.pet.base.EventBase;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.remote.AppAction;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 请先选择宠物Dialog
 */
public class PetListDialog extends Dialog {
	
	private static String TAG = PetListDialog.class.getSimpleName();

	public PetListDialog(Context context) {
		super(context, R.style.generalDialog);
        mContext = context;
    }
	
    @Override
  	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.dialog_pet_list);
  		// initView must run before queryPet, because the query callback uses the progress bar, the
  		// empty view and the adapter that initView creates.
  		initView();
  		queryPet();
    }

    private void initView() {
    	nodataView = (LinearLayout) findViewById(R.id.nodata_view);
    	nodataView.setBackgroundColor(Color.WHITE);
    	addpetTxt = (TextView) findViewById(R.id.tv_addpet);
    	progressbarPb = (ProgressBar) findViewById(R.id.pb_progressbar);
  		TextView cancelBtn = (TextView) findViewById(R.id.btn_cancel);
  		cancelBtn.setOnClickListener(cancel);
  		mAdapter = new PetAdapter(mContext, petBOData);
  		ListView petLv = (ListView) findViewById(R.id.lv_pet_list);
  		petLv.setAdapter(mAdapter);
  		petLv.setOnItemClickListener(choosePet);
	}
    
    private AdapterView.OnItemClickListener choosePet =	new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The chosen pet travels in the event's AV bean, so subscribers on the default
			// EventBus receive it before the dialog closes.
			PetBO petBO = (PetBO) parent.getAdapter().getItem(position);
			EventBase eventBase = new EventBase();
			eventBase.setAVBean(petBO);
			EventBus.getDefault().post(eventBase);
			dismiss();
		}
	};
	
	private TextView addpetTxt;
	private LinearLayout nodataView;
	
	private void queryPet(){
		PetApplication petApplication = (PetApplication)mContext.getApplicationContext();
		AppAction appAction = petApplication.getAppAction();
		AVQuery<PetBO> petQuery = appAction.queryPetList(AVUser.getCurrentUser());
		petQuery.findInBackground(new FindCallback<PetBO>() {
			
			@Override
			public void done(List<PetBO> response, AVException e) {
				// The spinner is hidden on every outcome: error, empty list or loaded pets.
				progressbarPb.setVisibility(View.GONE);
				if (e != null) {
					Log.d(TAG, "queryPet", e);
					Toast.makeText(mContext, mContext.getString(R.string.str_failure), Toast.LENGTH_SHORT).show();
				} else {
					// An empty list keeps the no-data view and reveals the add-pet link; the link
					// gets its click listener only in this case.
					if(response.size() == 0){
						addpetTxt.setVisibility(View.VISIBLE);
						addpetTxt.setOnClickListener(toAddPet);
					}else{
						nodataView.setVisibility(View.GONE);
						// Appends into the list given to the adapter at construction, then
						// notifies the adapter to redraw.
						petBOData.addAll(response);
						mAdapter.notifyDataSetChanged();
					}
				}
				
			}
		});
	}
	
	
	private View.OnClickListener toAddPet = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
  			// The extra tells AddPetActivity it was reached from this dialog; the dialog is
  			// dismissed before the activity starts.
  			mContext.startActivity(new Intent().setClass(mContext, AddPetActivity.class).putExtra("isFromPetsDialog", true));
		}
	};
	
	private ProgressBar progressbarPb;
	private List<PetBO> petBOData = new ArrayList<PetBO>();
	private PetAdapter mAdapter;
	private View.OnClickListener cancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
    private Context mContext;
}
