/*
 * Holds the views of one proximity list row so a recycled row can be rebound without searching by
 * id. Each getter returns the view given to its setter; if none was given, it finds the view once
 * by child position and caches it. The index lookups assume a fixed tree: in the front layout,
 * child 0 holds the state layout (checkbox at index 1) and the image, child 1 holds title and
 * description, and child 2 holds the distance and a nested layout with the toggle. The delete
 * button is child 0 of the back view.
 */
package com.privenex.snotify.proximity;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ProximityCell {

    private ImageView iv_state;
    TextView tv_title = null, tv_description = null, tv_distance = null;
    RelativeLayout rLayout = null;
    /**
     * Row position given when the cell is created.
     */
    long id;
    private CheckBox cb_clean;//CheckBox, usado para pulsar multiples
    private Button btn_delete;//referencia al boton de borrar
    private LinearLayout ll_middle;
    private LinearLayout ll_state,back;//referencia a iso ha ledio o no(leido o no)
    private ToggleButton tb_not;

    /**
     * Only the front and back layouts and the id are required; every other view can be set or
     * looked up later.
     */
    ProximityCell(RelativeLayout lay, LinearLayout back, long cid) {
        rLayout = lay; id = cid;
        this.back = back;
    }

    ImageView getImageView() {
        if (this.iv_state == null)
            this.iv_state = (ImageView) ((RelativeLayout)rLayout.getChildAt(0)).getChildAt(1);
        return iv_state;
    }
    LinearLayout getStateLayout() {
        if (this.ll_state == null) {
            // The state layout is child 0 of the front's first child, and the checkbox is the
            // second child of that state layout.
            RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
            this.ll_state = (LinearLayout) rl_middle.getChildAt(0);
        }
        return this.ll_state;
    }
    CheckBox getCheckBox() {
        if (this.cb_clean == null) {
            RelativeLayout rl_middle = (RelativeLayout) rLayout.getChildAt(0);
            this.cb_clean = (CheckBox) ((LinearLayout) rl_middle.getChildAt(0)).getChildAt(1);
        }
        return this.cb_clean;
    }
    Button getDelete(){
        if(this.btn_delete == null)
            this.btn_delete = (Button)back.getChildAt(0);
        return this.btn_delete;
    }

    LinearLayout getBackView(){
        return this.back;
    }

    TextView getTitle() {
        if (tv_title == null) {
            // The title and the description are children 0 and 1 of the front's second child, the
            // same layout getMiddleLayout returns.
            LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(1);
            tv_title = (TextView)lLayout.getChildAt(0);
        }
        return tv_title;
    }

    TextView getDescription() {
        if (tv_description == null) {
            LinearLayout lLayout = (LinearLayout) rLayout.getChildAt(1);
            tv_description = (TextView)lLayout.getChildAt(1);
        }
        return tv_description;
    }

    TextView getDistance() {
        if (tv_distance == null) {
            // The distance is the first child of the front's third child.
            LinearLayout right = (LinearLayout) rLayout.getChildAt(2);
            tv_distance = (TextView)right.getChildAt(0);
        }
        return tv_distance;
    }

    LinearLayout getMiddleLayout() {
        if(ll_middle == null)
            ll_middle = (LinearLayout)rLayout.getChildAt(1);
        return ll_middle;
    }

    void setImageView(ImageView iv_state) {
        this.iv_state = iv_state;
    }

    void setCheckBox(CheckBox cb_clean) {
        this.cb_clean = cb_clean;
    }

    void setStateLayout(LinearLayout ll_state) {
        this.ll_state = ll_state;
    }

    void setTitle(TextView tv_title) {
        this.tv_title = tv_title;
    }

    void setDescription(TextView tv_description) {
        this.tv_description = tv_description;
    }

    void setDistance(TextView tv_distance) {
        this.tv_distance = tv_distance;
    }

    void setMiddleLayout(LinearLayout ll_middle) {
        this.ll_middle = ll_middle;
    }

    /**
     * Unlike the other setters, this one stores nothing and applies the drawable to the front
     * layout at once.
     */
    void setBackground(int background) {
        this.rLayout.setBackgroundResource(background);
    }

    void setDelete(Button btn_delete){
        this.btn_delete = btn_delete;
    }

    ToggleButton getToggleButton() {
        if (tb_not == null) {
            // The toggle is two levels down: child 1 of the front's third child, then that
            // layout's first child.
            LinearLayout linear = (LinearLayout)((LinearLayout) rLayout.getChildAt(2)).getChildAt(1);
            tb_not = (ToggleButton)linear.getChildAt(0);
        }
        return tb_not;
    }

    void setToggleButton(ToggleButton tb_not) {
        this.tb_not = tb_not;
    }

}
