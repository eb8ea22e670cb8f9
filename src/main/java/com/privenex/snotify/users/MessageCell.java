/*
 * Gives a message list row cached access to its views, the same way as the group cell. The front
 * layout holds a middle RelativeLayout at child 0 and a right LinearLayout at child 1. The middle
 * layout holds a state layout (state icon, checkbox) at 0 and a text layout (title, description)
 * at 1. The right layout holds the date and an inner layout with the toggle and the attachment
 * icon. Each getter walks these fixed positions once and caches the result, and each setter fills
 * the cache directly.
 */
package com.privenex.snotify.users;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MessageCell {
    RelativeLayout rLayout=null;
    TextView tv_title=null;
    TextView tv_description=null;
    TextView tv_date=null;
    long id;
    private ImageView iv_attachment;
    private ToggleButton tb_not;
    private Button btn_delete;
    private CheckBox cb_clean;
    private RelativeLayout rl_middle;
    private LinearLayout ll_state;
    private ImageView iv_state;
    private LinearLayout back;

    /**
     * The back layout must not be null if getDelete or getBackView will be used, because the
     * delete button is looked up only through it.
     */
    MessageCell(RelativeLayout lay, LinearLayout back, long cid){
        this.rLayout=lay;
        this.back=back;
        this.id = cid;
    }

    /**
     * Returns the state icon, not the attachment icon: path front 0, then 0, then child 0.
     */
    ImageView getImageView(){
        if (iv_state==null){
            RelativeLayout rlay =(RelativeLayout)rLayout.getChildAt(0);
            LinearLayout lLayout = (LinearLayout) rlay.getChildAt(0);
            iv_state = (ImageView)lLayout.getChildAt(0);
        }
        return iv_state;
    }

    CheckBox getCheckBox(){
        if (cb_clean==null){
            RelativeLayout rlay =(RelativeLayout)rLayout.getChildAt(0);
            LinearLayout lLayout = (LinearLayout)rlay.getChildAt(0);
            // The checkbox is the second child of the state layout, right after the state icon.
            cb_clean = (CheckBox)lLayout.getChildAt(1);
        }
        return cb_clean;
    }

    Button getDelete(){
        if (btn_delete==null){
            // The delete button is the only view looked up in the back layout rather than the
            // front.
            btn_delete = (Button) back.getChildAt(0);
        }
        return btn_delete;
    }

    ImageView getAttachment(){
        if (iv_attachment==null){
            // The attachment flag follows the toggle in the inner layout of the right layout.
            LinearLayout rlay =(LinearLayout)rLayout.getChildAt(1);
            LinearLayout rlay2 =(LinearLayout)rlay.getChildAt(1);
            iv_attachment = (ImageView)rlay2.getChildAt(1);
        }
        return iv_attachment;
    }

    TextView getTitle(){
        if (tv_title==null){
            RelativeLayout rlay =(RelativeLayout)rLayout.getChildAt(0);
            LinearLayout lLayout = (LinearLayout)rlay.getChildAt(1);
            // Title and description are children 0 and 1 of the text layout at child 1 of the
            // middle layout.
            tv_title = (TextView)lLayout.getChildAt(0);
        }
        return tv_title;
    }

    TextView getDescription(){
        if (tv_description==null) {
            RelativeLayout rlay =(RelativeLayout)rLayout.getChildAt(0);
            LinearLayout lLayout = (LinearLayout)rlay.getChildAt(1);
            tv_description = (TextView) lLayout.getChildAt(1);
        }
        return tv_description;
    }

    TextView getDate(){
        if (tv_date==null) {
            // The date is child 0 of the right layout, child 1 of the front layout.
            LinearLayout lLayout = (LinearLayout)rLayout.getChildAt(1);
            tv_date = (TextView) lLayout.getChildAt(0);
        }
        return tv_date;
    }

    /**
     * setMiddleLayout changes only what this getter returns; the other getters still walk from
     * rLayout and ignore the cached middle layout.
     */
    RelativeLayout getMiddleLayout(){
        if (rl_middle==null) {
            rl_middle = (RelativeLayout)rLayout.getChildAt(0);
        }
        return rl_middle;
    }

    LinearLayout getStateLayout(){
        if (ll_state==null) {
            RelativeLayout rlay =(RelativeLayout)rLayout.getChildAt(0);
            // The state layout is the same view whose children getImageView and getCheckBox read,
            // but it has its own cache.
            ll_state = (LinearLayout)rlay.getChildAt(0);
        }
        return ll_state;
    }
    /**
     * Devuelve el layout trasero de la celda
     */
    LinearLayout getBackView(){
        return back;
    }

    /**
     * Devuelve el layout con el que se creó la celda
     */
    RelativeLayout getFrontView(){
        return rLayout;
    }

    void setAttachment(ImageView iv_attachment){
        this.iv_attachment=iv_attachment;
    }

    void setImageView(ImageView iv_state){
        this.iv_state=iv_state;
    }

    void setDelete(Button btn_delete){
        this.btn_delete=btn_delete;
    }

    void setTitle(TextView tv_title){
        this.tv_title=tv_title;
    }

    void setCheckBox(CheckBox cb_clean){
        this.cb_clean=cb_clean;
    }

    void setDescription(TextView tv_description){
        this.tv_description=tv_description;
    }

    void setDate(TextView tv_date){
        this.tv_date=tv_date;
    }

    void setMiddleLayout(RelativeLayout rl_middle){
        this.rl_middle=rl_middle;
    }

    void setStateLayout(LinearLayout ll_state){
        this.ll_state=ll_state;
    }

    void setBackground(int background){
        rLayout.setBackgroundResource(background);
    }

    ToggleButton getToggleButton(){
        if (tb_not==null) {
            LinearLayout rlay = (LinearLayout) rLayout.getChildAt(1);
            LinearLayout rlay2 = (LinearLayout) rlay.getChildAt(1);
            // The toggle is child 0 of the inner layout at child 1 of the right layout, next to
            // the attachment icon at child 1.
            tb_not = (ToggleButton) rlay2.getChildAt(0);
        }
        return tb_not;
    }
    void setToggleButton(ToggleButton tb_not){
        this.tb_not=tb_not;
    }
}
