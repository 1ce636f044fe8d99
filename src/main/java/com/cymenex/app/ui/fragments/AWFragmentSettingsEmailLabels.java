package com.cymenex.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymenex.android.R;
import com.cymenex.app.ui.SettingsEmailLabelsListArrayAdapter;
import com.cymenex.background.AbstractMailListener;
import com.cymenex.background.MailService;
import com.cymenex.settings.EmailAccountSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.Analytics;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;

import javax.mail.MessagingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AWFragmentSettingsEmailLabels extends Fragment 
{
	private EmailAccountSettings				accountSettings;
	private SettingsEmailLabelsListArrayAdapter	emailLabelsAdapter;
	private ListView							list;
	private EditText							searchEditText;
	private ArrayList<String>					allLabels;
	
	
	/**
	 * Must be called before the view is created. Loading labels, building the list and onStop all
	 * read accountSettings and its filter.
	 */
	public void setAccountSettings( EmailAccountSettings accountSettings )
	{
		this.accountSettings = accountSettings;
	}
	
		
	/**
	 * Factory method. Return a new AWFragmentSettingsEmailLabels 
	 */
	public static AWFragmentSettingsEmailLabels create() 
	{
		return new AWFragmentSettingsEmailLabels();
	}
	
	/**
     * Update the Activity's title 
     */
	public void setTitle()
	{
		getActivity().getActionBar().setTitle( "E-Mail Labels" );
	}
	
	/** -------------------------------------------------------------
	 * Load the list of labels into this component.
	 * -------------------------------------------------------------
	 */
	protected void loadLabels()
	{
		//make a request for the list of labels on a background thread
		//while this is happening we display "Loading Labels..."
		//when the labels are available, show the list
		
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params)
			{
				ArrayList<String>	labels = null;
				
				AbstractMailListener mailListener = MailService.createListener(null, accountSettings);
				
				try
				{
					labels = new ArrayList<String>(mailListener.getLabels());
				}
				catch(MessagingException e)
				{
					//error retrieving the list of labels
				}
				finally
				{
					//the connection made for the labels is closed, whether or not they came
					try { mailListener.disconnect(); } catch (MessagingException e) { }
				}
				
				return labels;
			}
			
			@Override
			protected void onPostExecute( ArrayList<String> fetchedLabels )
			{
				// Runs on the UI thread. Because allLabels is set first, createListView takes the
				// populated branch and does not start another load. A screen left meanwhile shows
				// nothing.
				if ( getActivity() == null )
					return;
				if ( fetchedLabels != null )
				{
					AWFragmentSettingsEmailLabels.this.allLabels = fetchedLabels;
					createListView();				
				}
				else
				{	
					Activity	activity = getActivity();
					String title = "Error";
					String body  = "Unable to retrieve the list of labels.  Please check your account settings on the previous page.";
					
					//show alert dialog indicating problem
					TextView alertContentView = new TextView(activity);
					alertContentView.setText( body );
					
					AlertDialog alertDialog = 
							new AlertDialog.Builder( activity )
								.setTitle(title)
								.setView( alertContentView )
								.setNeutralButton("Cancel", null)
								.create();
					alertDialog.show();
				}
			}
			
		}.execute();
	}
	
	/** -------------------------------------------------------------
	 * Create a list in this component
	 * -------------------------------------------------------------
	 */
	protected void createListView()
	{
		Activity					activity = getActivity();
		LayoutInflater 				inflater = activity.getLayoutInflater();
		
		MergeAdapter 				mergeAdapter  = new MergeAdapter() 
		{
			@Override
			public boolean areAllItemsEnabled() 
			{
				return (true);
			}
		};		
		
		if ( this.allLabels != null )
		{
			this.emailLabelsAdapter = new SettingsEmailLabelsListArrayAdapter( this.getActivity(), this.allLabels, this.accountSettings.filter.labelWhiteList );
			mergeAdapter.addAdapter( this.emailLabelsAdapter );
		}
		else
		{
			String[] 				labels    = new String[] { "Loading labels..." };
			ArrayAdapter<String> 	strAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels);
			mergeAdapter.addAdapter( strAdapter );
			
			loadLabels();
		}
		
		this.list.setAdapter(mergeAdapter);
	}
    
    /** -------------------------------------------------------------
     * Fragment methods
     * -------------------------------------------------------------
     */
	 
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
			//keep this fragment across configuration changes
			setRetainInstance(true);			
			super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView
	( 	LayoutInflater inflater, 
		ViewGroup container,
		Bundle savedInstanceState 
	)
	{		
		View rootView = inflater.inflate(R.layout.fragment_cymenex_settings_email_labels, container, false);
		rootView.setBackgroundResource( R.color.settings_background_color );
				
		this.list = (ListView)rootView.findViewById( R.id.email_labels_list );
		
		//register for events when the search edit text changes
		this.searchEditText = (EditText)rootView.findViewById( R.id.email_labels_search_view );
		this.searchEditText.addTextChangedListener( searchTextWatcher );
			

		return rootView;
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		createListView();
		
		setTitle();
		
		
		this.list.setDivider(getResources().getDrawable(R.color.settings_divider_color));
		this.list.setDividerHeight(2);
	}	
	
	/**
	 * Whenever the search changes update the filter context
	 */
	private TextWatcher searchTextWatcher = new TextWatcher(){
	    // Typing before the labels load has no effect, because the adapter does not exist yet.
	    public void afterTextChanged(Editable s) {}
	    	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	    	public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	{
	    		if(emailLabelsAdapter != null)
	    		{
	    			emailLabelsAdapter.getFilter().filter(s.toString());
	    		}
	    	}
	};
	
	@Override
	public void onStop() 
	{
		//hide the keyboard if it is showing, otherwise it will stay up when the screen changes
		
		InputMethodManager inputManager = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(this.searchEditText.getWindowToken(), 0);
		
		//Update the list of labels that are in the white list (include list)
		if(emailLabelsAdapter != null)
		{
			// This writes into the same settings object given to setAccountSettings. If the labels
			// never loaded, the existing whitelist is kept and reported unchanged.
			accountSettings.filter.labelWhiteList = emailLabelsAdapter.getSelectedLabels();
		}
 
	    JSONObject data = new JSONObject();
		try {
			// Reports only the size of the whitelist and whether it contains "Important" or
			// "Starred", not the label names themselves.
			data.put("num_labels", accountSettings.filter.labelWhiteList.size());
			data.put("contains_important", accountSettings.filter.labelWhiteList.contains("Important"));
			data.put("contains_starred", accountSettings.filter.labelWhiteList.contains("Starred"));
		} catch (JSONException e) {
			AWException.log(e);
		}
		Analytics.trackEvent("Updated Email Labels", data);


	    super.onStop();
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		
		
	}
}
