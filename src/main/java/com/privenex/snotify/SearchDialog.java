/*
 * A title-less search dialog with name, phone, cp, city, country and distance fields, a message
 * line, a category spinner and an OK button. setType first calls restore to hide and blank
 * everything, then shows the subset for one of four numbered layouts. showGVDialog does this on
 * the UI thread and then shows the dialog. Callers fill the spinner with setCategories and read
 * input through getEditText, getDistanceString and getSelectedCategory. They may replace the OK
 * button's default dismiss with their own listener.
 */
package com.privenex.snotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.privenex.snotify.customObjects.Category;
import com.privenex.snotify.notifiers.CustomSpinnerAdapter;
import com.privenex.snotify.server_requests.NotifiersRequests;

import java.util.ArrayList;

public class SearchDialog extends Dialog implements DialogInterface, View.OnClickListener{
    Context mContext;
    private Activity mActivity;
    LinearLayout mLayout = null;
    LinearLayout btnLayout = null;
    private Typeface tf_reg;
    private Typeface tf_black;
    private TextView mMessage;
    ImageButton okButton;
    View v = null;
    private EditText nameText, phoneText, cpText, cityText, countryText, distance;
    private Spinner sp_categories;

    /**
     * The context must be an Activity, because showGVDialog posts to its UI thread; any other
     * Context fails the cast here. Both fonts are loaded from assets on every construction.
     */
    public SearchDialog (Context context)  {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        tf_reg = Typeface.createFromAsset(mContext.getAssets(),"ProximaNova-Regular.otf");
        tf_black = Typeface.createFromAsset(mContext.getAssets(),"ProximaNova-Bold.otf");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_layout);

        v = getWindow().getDecorView();
        // Clears the window's default background so only the layout's own views are drawn.
        v.setBackgroundResource(android.R.color.transparent);
        mLayout = (LinearLayout) this.findViewById(R.id.dialog_rootlayout);
        btnLayout = (LinearLayout) this.findViewById(R.id.dialog_button_view);
        okButton = (ImageButton) this.findViewById(R.id.dialog_ok_button);
        // The default handler is this dialog's onClick, which dismisses; setOkButtonCustomClick
        // replaces it.
        okButton.setOnClickListener(this);
        mMessage = (TextView) this.findViewById(R.id.dialog_bodymsg);
        mMessage.setTypeface(tf_black);


        nameText = (EditText) this.findViewById(R.id.name);
        phoneText = (EditText) this.findViewById(R.id.phone);
        cpText = (EditText) this.findViewById(R.id.cp);
        cityText = (EditText) this.findViewById(R.id.city);
        countryText = (EditText) this.findViewById(R.id.country);
        distance = (EditText) this.findViewById(R.id.distance);

        nameText.setTypeface(tf_reg);
        phoneText.setTypeface(tf_reg);
        cpText.setTypeface(tf_reg);
        cityText.setTypeface(tf_reg);
        countryText.setTypeface(tf_reg);
        distance.setTypeface(tf_reg);

        sp_categories = (Spinner) this.findViewById(R.id.category);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With categories, the spinner lists a placeholder with id -1 followed by the given categories
     * shifted by one, and it is enabled. For example, three categories give a four-entry array
     * where data[1..3] = array[0..2]. With none, it shows only the placeholder and is disabled.
     */
    public void setCategories(ArrayList<Category> array){
        if(array.size()>0){
            // First entry is the "select" placeholder
            Category data[] = new Category[array.size()+1];
            data[0] = new Category("-1", mContext.getResources().getString(R.string.select));
            for(int i=1; i<array.size()+1; i++){
                data[i] = array.get(i-1);
            }

            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(mContext, R.layout.spinner_dropdown_item, data);
            sp_categories.setAdapter(adapter);
            sp_categories.setEnabled(true);
            // The listener only logs the new choice; the value is read later through
            // getSelectedCategory.
            sp_categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    Logger.i("TAG", "TAB Changed to: "+((Category) sp_categories.getSelectedItem()).getName());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
        }else{
            // A listener set by an earlier non-empty call is not removed here.
            Category[] data = new Category[1];
            data[0] = new Category("-1", mContext.getResources().getString(R.string.select));
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(mContext, R.layout.spinner_dropdown_item, data);
            sp_categories.setAdapter(adapter);
            sp_categories.setEnabled(false);
        }

    }


    /**
     * Returns the placeholder with id -1 until a real category is picked. With an empty list, the
     * placeholder is the only possible result.
     */
    public Category getSelectedCategory(){
        return (Category)sp_categories.getSelectedItem();
    }

    /**
     * Hides and empties every text field, shows the category spinner again (type 4 hides it) and
     * hides the message and OK button, leaving a non-cancelable dialog. setType calls this first
     * so each type starts blank.
     */
    public void restore(){
        hideNameText();
        cleanNameText();
        hidePhoneText();
        cleanPhoneText();
        hideCpText();
        cleanCpText();
        hideCityText();
        cleanCityText();
        hideCountryText();
        cleanCountryText();
        hideMessage();
        hideOkButton();
        setCancelable(false);
        hideDistance();
        cleanDistance();
        sp_categories.setVisibility(View.VISIBLE);
    }

    @SuppressLint("ResourceAsColor")
    public void setType(int type){
        restore();
        switch(type){
            case 1:
                // showMessage only unhides the line. Its text is whatever the layout or an earlier
                // setMessage left, so after a type 4 it still holds the geolocation text.
                showMessage();
                showNameText();
                showCpText();
                setCancelable(true);
                okButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                showMessage();
                showNameText();
                showPhoneText();
                setCancelable(true);
                okButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                showNameText();
                setCancelable(true);
                okButton.setVisibility(View.VISIBLE);
                break;

            case 4:
                showMessage();
                setMessage(R.string.geolocation_messages);
                showDistance();
                setCancelable(true);
                sp_categories.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The OK button is the only view given this listener, and only until a custom listener
        // replaces it.
        if(v.equals(okButton)){
            dismiss();
        }
    }

    /**
     * Replaces the default dismiss-on-click, so the new listener must dismiss the dialog itself if
     * that is wanted.
     */
    public void setOkButtonCustomClick(View.OnClickListener listener){
        okButton.setOnClickListener(listener);
    }

    /**
     * Also makes the line visible and scrollable, so text longer than the view can be scrolled.
     */
    public void setMessage(int id){
        mMessage.setVisibility(View.VISIBLE);
        mMessage.setText(mContext.getResources().getString(id));
        mMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Maps a search field to its EditText; a constant with no case here yields null.
     */
    public EditText getEditText(NotifiersRequests.SearchFields type){

        EditText answer = null;
        switch(type){
            case CITY:
                answer = cityText;
                break;
            case COUNTRY:
                answer = countryText;
                break;
            case CP:
                answer = cpText;
                break;
            case NAME:
                answer = nameText;
                break;
            case PHONE:
                answer = phoneText;
                break;
            case DISTANCE:
                answer = distance;
                break;
        }
        return answer;
    }

    public void hideNameText(){
        nameText.setVisibility(View.GONE);
    }

    public void showNameText(){
        nameText.setVisibility(View.VISIBLE);
    }

    public void cleanNameText(){
        nameText.setText("");
    }


    public void hidePhoneText(){
        phoneText.setVisibility(View.GONE);
    }

    public void showPhoneText(){
        phoneText.setVisibility(View.VISIBLE);
    }

    public void cleanPhoneText(){
        phoneText.setText("");
    }


    public void hideCpText(){
        cpText.setVisibility(View.GONE);
    }

    public void showCpText(){
        cpText.setVisibility(View.VISIBLE);
    }

    public void cleanCpText(){
        cpText.setText("");
    }

    public void hideDistance(){
        distance.setVisibility(View.GONE);
    }

    public void showDistance(){
        distance.setVisibility(View.VISIBLE);
    }

    public void cleanDistance(){
        distance.setText("");
    }


    /**
     * Returns the raw text, which is empty after restore; parsing and validation are left to the
     * caller.
     */
    public String getDistanceString(){
        return distance.getText().toString();
    }

    public void hideCityText(){
        cityText.setVisibility(View.GONE);
    }

    public void cleanCityText(){
        cityText.setText("");
    }

    public void hideCountryText(){
        countryText.setVisibility(View.GONE);
    }

    public void cleanCountryText(){
        countryText.setText("");
    }

    public void hideOkButton(){
        okButton.setVisibility(View.GONE);
    }

    public void showMessage(){
        mMessage.setVisibility(View.VISIBLE);
    }

    public void hideMessage(){
        mMessage.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts to the Activity's UI thread so it can be called off the main thread. The type is
     * applied just before show, so the dialog opens in a freshly restored layout.
     */
    public void showGVDialog(final int dialogId){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                setType(dialogId);
                show();
            }
        });
    }
}
