/*
 * Lets the user write a message to one recipient, attach an optional image or file, and send it
 * over the channels the launching intent allows. onCreate reads the recipient, subject and allowed
 * channels from the intent extras. The attachment button opens a picker, and its result returns
 * through onActivityResult into the process_file task, which stores the resolved File in the file
 * field. sendMessage posts the subject, body, userId, that file and a channel map through
 * MessagesRequests, stores the reply and finishes with RESULT_OK. A single CustomDialog, dlg, is
 * reused for the waiting state and for errors.
 */
package com.privenex.snotify.users;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SelectionDialog;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.filechooser.FileChooser;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class SendUserMessage extends ActionBarActivity 
{
	private Typeface tf_reg;
	private Typeface tf_bold;
	private Context ctx;
	private EditText et_subject;
	private EditText et_message;
	private TextView tv_to;
	private TextView tv_to_key;
	private ImageButton btn_send;
	private Button btn_attachment;
	private Button btn_remove;
	private TextView tv_doc_name;
	private TextView tv_doc_size;
	private CheckBox cb_push;
	private CheckBox cb_email;
	private CheckBox cb_sms;
	
	/**
	 * Current attachment, or null when there is none; process_file sets it, remove_attachment
	 * clears it, and sendMessage sends whatever it holds at that moment.
	 */
	private File file;
	private SelectionDialog sdlg;
	private CustomDialog dlg;
	/**
	 * Same object as ctx, kept so the process_file inner task can reach Utils.getPath and write
	 * the outer file field.
	 */
	private SendUserMessage activity;
	
	/**
	 * Recipient id from the "userId" extra; it stays null when that extra is absent, because
	 * nothing else assigns it.
	 */
	private String userId;
	/**
	 * Name shown in the To field, taken from "userName" or else "userPhone"; it stays null when
	 * only the id is given, and is passed on as null to the parsed message.
	 */
	private String userName;
	private String subject;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_user_message);
		ctx=this;
		activity=this;
		Utils.addTitle(this);
		tf_reg = Typeface.createFromAsset(getAssets(), "ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(getAssets(), "ProximaNova-Bold.otf");
		et_subject=(EditText) findViewById(R.id.et_subject);
		et_message=(EditText) findViewById(R.id.et_message);
		tv_to_key=(TextView) findViewById(R.id.tv_to_key);
		tv_to=(TextView) findViewById(R.id.tv_to);
		btn_send=(ImageButton) findViewById(R.id.btn_send);
		btn_attachment=(Button)findViewById(R.id.btn_attachment);
		btn_remove=(Button)findViewById(R.id.btn_remove);
		tv_doc_name=(TextView)findViewById(R.id.tv_doc_name);
		tv_doc_size=(TextView)findViewById(R.id.tv_doc_size);
		
		cb_push=(CheckBox)findViewById(R.id.cb_push);
		cb_sms=(CheckBox)findViewById(R.id.cb_sms);
		cb_email=(CheckBox)findViewById(R.id.cb_email);
		
		et_subject.setTypeface(tf_bold);
		et_message.setTypeface(tf_reg);
		tv_to.setTypeface(tf_reg);
		tv_to_key.setTypeface(tf_reg);
		
		tv_doc_name.setTypeface(tf_reg);
		tv_doc_size.setTypeface(tf_reg);
		
		cb_push.setTypeface(tf_bold);
		cb_sms.setTypeface(tf_bold);
		cb_email.setTypeface(tf_bold);
		
		//CHECKBOXES
		if (getIntent().getExtras().containsKey("push"))
		{
			cb_push.setChecked(true);
		}
		else
		{
			cb_push.setEnabled(false);
		}
		
		if (getIntent().getExtras().containsKey("sms"))
		{
			cb_sms.setChecked(true);
		}
		else
		{
			cb_sms.setEnabled(false);
		}
		
		if (getIntent().getExtras().containsKey("email"))
		{
			cb_email.setChecked(true);
		}
		else
		{
			cb_email.setEnabled(false);
		}
		
		//USER ID
		if (getIntent().getExtras().containsKey("userId"))
		{
			userId=getIntent().getExtras().getString("userId");
			if (getIntent().getExtras().containsKey("userName"))
			{
				userName=getIntent().getExtras().getString("userName");
				tv_to.setText(userName);
			}
			else if (getIntent().getExtras().containsKey("userPhone"))
			{
				userName=getIntent().getExtras().getString("userPhone");
				tv_to.setText(userName);
			}
			else
			{
				tv_to.setText(userId);
			}
			
			
			et_subject.setEnabled(true);
			// A "subject" extra pre-fills the subject; otherwise it is set to empty text, which
			// clears any restored input.
			if(getIntent().getExtras().containsKey("subject"))
			{
				subject=getIntent().getExtras().getString("subject");
				et_subject.setText(subject);
			}
			else
			{
				et_subject.setText("");
			}
		}
		btn_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				sendMessage();
			}
		});
		btn_attachment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				attachment();
			}
		});
		btn_remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				remove_attachment();
			}
		});
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.snp_parent, menu);
        return true;
    }

   
    /**
     * Up uses the manifest parent with CLEAR_TOP and SINGLE_TOP so that an existing parent
     * instance is brought back instead of a new one being stacked. Every handled item returns
     * true, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean b = false;
    	switch(item.getItemId())
    	{
    	case android.R.id.home:
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            b = true;
            break;
    	case R.id.action_settings:
    	    Intent i = new Intent(ctx, ChangeSettings.class);
    	    startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
    		b = true;
    	    break;
    	case R.id.action_terms:
            Intent intent_terms = new Intent(ctx, DisplayTerms.class);
            startActivity(intent_terms);
            b = true;
            break;
    	case R.id.action_help:
            Intent intent_help = new Intent(ctx, DisplayGuide.class);
            startActivity(intent_help);
            b = true;
            break;
    	default:
    		b=super.onOptionsItemSelected(item);
        }
        return b;
    
    }
    
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both picker results go to process_file, which resolves the path off the main thread. An
		// image arrives as a content Uri in data, and a file arrives as a path string in the
		// "fileSelected" extra. Cancelled picks (result not RESULT_OK) are ignored, so the
		// attachment stays as it was.
		if (requestCode == CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY && resultCode==RESULT_OK) 
		{  
           Uri selectedImageUri = data.getData();          
           new process_file(selectedImageUri,null, CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY).execute();
       }
       if (requestCode==CustomApplication.REQCODE_SELECTFILE && resultCode==RESULT_OK)
       {
       	String fileSelected = data.getStringExtra("fileSelected");
       	new process_file(null,fileSelected, CustomApplication.REQCODE_SELECTFILE).execute();
       }
	}
	
	private void attachment()
	{    	
		showSelectionDialog(1);
	}
	
	/**
	 * Puts the attachment area back to its empty state. The click listener is installed again
	 * because onPostExecute removed it when a file was attached.
	 */
	private void remove_attachment()
	{
		file=null;
		tv_doc_size.setVisibility(View.GONE);
		tv_doc_name.setText(ctx.getResources().getText(R.string.tv_add_file_msg));
		btn_remove.setVisibility(View.GONE);
		btn_attachment.setBackgroundResource(R.drawable.btn_attachment_selector);
		btn_attachment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				attachment();
			}
		});
	}
	
	
   
    public void sendMessage()
    {
    	// The type 2 dialog stays up during the request; its back key handler also cancels the
    	// screen.
    	showDialog(2,"");
    	// All three channels are always sent, each as "1" when its box is checked and "0"
    	// otherwise. For example, with only push checked the map is SMS=0, MAIL=0, PUSH=1.
    	Map<MessagesRequests.Channels,String> channels = new java.util.HashMap<MessagesRequests.Channels, String>();
    	if (cb_sms.isChecked())
    	{
    		channels.put(MessagesRequests.Channels.SMS, "1");
    	}
    	else
    	{
    		channels.put(MessagesRequests.Channels.SMS, "0");
    	}
    	if (cb_email.isChecked())
    	{
    		channels.put(MessagesRequests.Channels.MAIL, "1");
    	}
    	else
    	{
    		channels.put(MessagesRequests.Channels.MAIL, "0");
    	}
    	if (cb_push.isChecked())
    	{
    		channels.put(MessagesRequests.Channels.PUSH, "1");
    	}
    	else
    	{
    		channels.put(MessagesRequests.Channels.PUSH, "0");
    	}
    	MessagesRequests.adminSendMessage(et_subject.getText().toString(), et_message.getText().toString(), this.userId, file, channels, new RequestListener<String>()
	    {
			public void onComplete(CustomResponse<String> response) 
			{
				// A reply that parses to null counts as a failure, just like onError, and shows
				// the type 1 error dialog. The subject and body are read again from the fields
				// here, not from a snapshot taken when the request was made.
				Message msg=Message.parseUserMessageFromSend(response.getContent() ,et_subject.getText().toString(),et_message.getText().toString(), userId, userName, file);
				
				if (msg!=null)
				{
					if (dlg!=null)
						dlg.dismiss();
					
					// The parsed message goes to StoreUserMessage before the screen finishes with
					// RESULT_OK for the caller.
					new StoreUserMessage(msg, ctx).execute();
					Intent intent = new Intent();
					setResult(RESULT_OK,intent);
					finish();
					
				}
				else 
				{
					showDialog(1,ctx.getResources().getString(R.string.error_msg_messengers));
				}
			}
			public void onError(CustomError error) 
			{
				showDialog(1,ctx.getResources().getString(R.string.error_msg_messengers));
			}

	      }
        );			
    }
    
  //*******************************************************************************
  	//																	SELECTION DIALOG
  	//*******************************************************************************
  	private void showDialog(int dlgtypeCustomMessage, String response)
  	{
  		// One dialog instance is created lazily and reused, so each call replaces its key listener
  		// and content.
  		if (dlg==null)
  		{
  			dlg = new CustomDialog(ctx);
  		}
  		
  		// The default back handler only dismisses the dialog. Returning true consumes every key,
  		// so no key event reaches the activity while the dialog has focus.
  		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
  	        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
  	            if (keyCode == KeyEvent.KEYCODE_BACK) {
  	            	dlg.dismiss();
  	                
  	            }
  	            return true;
  	        }
  	    });
  		
  		switch (dlgtypeCustomMessage)
  		{
  			case 2:
  				{
  					// While dialog type 2 shows, back also runs onBackPressed, which sets
  					// RESULT_CANCELED and finishes the activity.
  					dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
  		  	        	public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
  			  	            if (keyCode == KeyEvent.KEYCODE_BACK) {
  			  	            	onBackPressed();
  			  	                dlg.dismiss();
  			  	                
  			  	            }
  			  	            return true;
  			  	        }
  	        		});
  					break;
  				}
  			default:
  				break;
  				
  		}
  		dlg.showGVDialog(dlgtypeCustomMessage, response);
  		
  	}
  	private void showSelectionDialog(int dlgtypeCustomMessage)
  	{
  		if (sdlg==null)
  			sdlg = new SelectionDialog(ctx);
  		
  		switch (dlgtypeCustomMessage)
  		{
  			case 1:
  				sdlg.setImageButtonCustomClick(new View.OnClickListener() 
  		  		{
  					public void onClick(View v) 
  					{	
  						sdlg.dismiss();
  						
  						Intent intent_image = new Intent();
  		            	intent_image.setType("image/*");
  		            	intent_image.setAction(Intent.ACTION_GET_CONTENT);
  		            	startActivityForResult(Intent.createChooser(intent_image, "Select Image"), CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY);
  					}
  				});
  	  		sdlg.setFileButtonCustomClick(new View.OnClickListener() 
  			{
  				public void onClick(View v) 
  				{
  					sdlg.dismiss();
  					Intent intent_file = new Intent(ctx, FileChooser.class);
  					startActivityForResult(intent_file, CustomApplication.REQCODE_SELECTFILE);
  				}
  			});
  				break;
  			default:
  				break;
  		}
  		
  		sdlg.showGVDialog(dlgtypeCustomMessage);
  		
  	}
  	//************************************************************************************************
  	//																					END SELECTION DIALOG
  	//************************************************************************************************
  		
  		
  		private class process_file extends AsyncTask<Void,Integer,File>{
  			  		
  		    private Uri selectedImageUri;
  		    private int call;
  		    private String fileSelected;

  		    public  process_file (Uri selectedImageUri, String fileSelected,int call){
  		    	this.selectedImageUri=selectedImageUri;
  		    	this.call=call;
  		    	this.fileSelected=fileSelected;
  		   }
  		    
			@Override
			protected File doInBackground(Void... arg0) {
				File file = null;
				if (call==CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY)
				{
		     	    fileSelected=Utils.getPath(activity, selectedImageUri); 
		     	       		     	    
		     	    // fall back to the URI's own path, which is a file path only for a file URI
			     	if (fileSelected==null && ContentResolver.SCHEME_FILE.equals(selectedImageUri.getScheme()))
			     		fileSelected=selectedImageUri.getPath();
			    }
				
		     	// A File is built from the path without checking that it exists. A null path gives
		     	// a null result, and onPostExecute reports that as an error.
		     	if (fileSelected!=null)
		     	{		
		     		file=new File(fileSelected);
		     	}
		     	return file;
		    }
		    
		    @Override
		    protected void onPreExecute() 
		    {
		    	showDialog(2, "");
		    }
		    
		    @Override
		    protected void onProgressUpdate(Integer... values) {
		    }
		    
		    @Override
		    protected void onPostExecute(File file) {
		    	if (file!=null){
					btn_remove.setVisibility(View.VISIBLE);
					btn_attachment.setBackgroundResource(R.drawable.share_placeholder);
					btn_attachment.setOnClickListener(null);
					
					//DISPLAY FILE NAME
					String FileName=file.getName();
					tv_doc_name.setText(FileName);
					
					tv_doc_size.setVisibility(View.VISIBLE);
					// Integer division picks the unit: sizes of at least 1 MiB are shown in
					// MBytes, smaller ones in KBytes, with up to two decimals. For example,
					// 2621440 bytes gives 2.5MBytes and 1536 bytes gives 1.5KBytes.
					if ((file.length()/1048576L)>0)
					{
						tv_doc_size.setText(new DecimalFormat("##.##").format(file.length()/1048576.0F)+"MBytes");
					}
					else
					{
						tv_doc_size.setText(new DecimalFormat("##.##").format(file.length()/1024.0F)+"KBytes");
					}
					
					// Writes the outer field, which is the attachment that sendMessage will send.
					activity.file=file;
					if (dlg != null)
				    	dlg.dismiss();
		    	}else{
		    		showDialog(1, ctx.getResources().getString(R.string.error_msg_file));
		    	}
		    }
		    
		    @Override
		    protected void onCancelled() {
		    }
  	}	
  		
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismisses the dialog and drops the reference so that it does not outlive the activity's
		// window.
		if (dlg!=null)
			dlg.dismiss();
		
		dlg=null;
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Every cancel path, including the dialog's back handler, ends here with RESULT_CANCELED
		// for the caller.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED,intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		
	}
}
