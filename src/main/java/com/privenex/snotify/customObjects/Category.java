/*
 * Holds a category id and display name, and turns a JSON REST response into a list of categories.
 * parseRestResponse walks the "category" array inside the "categories" object and makes one
 * Category per element, setting only the fields that element has. toString returns the name, so a
 * list widget can show a Category directly.
 */
package com.privenex.snotify.customObjects;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private String id;
    private String name;

    public Category (){
        super();
    }

    public Category(String id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Never returns null: a null response, or a missing "categories" or "category" key, gives an
     * empty list.
     */
    public static ArrayList<Category> parseRestResponse(String response) {

        ArrayList<Category> categories = new ArrayList<Category>();

        if (response!=null){

            JSONObject jsob;
            try {
                jsob = new JSONObject(response);
                if (jsob.has("categories")){
                    JSONObject jsobcats = jsob.getJSONObject("categories");
                    if (jsobcats.has("category")){
                        JSONArray jsobcat = jsobcats.getJSONArray("category");
                        for (int i=0;i<jsobcat.length();i++){

                            Category cat = new Category();

                            if (jsobcat.getJSONObject(i).has("categoryID"))
                                cat.setId(jsobcat.getJSONObject(i).getString("categoryID"));

                            if (jsobcat.getJSONObject(i).has("categoryName")){
                                // Lowercasing and then uppercasing the first letter, both in the
                                // default locale, turns "SPORTS NEWS" into "sports news" and then
                                // "Sports news". The length check keeps substring from failing on
                                // an empty name.
                                String tab_cat = jsobcat.getJSONObject(i).getString("categoryName").toLowerCase(Locale.getDefault());
                                // capitalize the first letter
                                if (tab_cat.length() > 0)
                                    tab_cat = tab_cat.substring(0, 1).toUpperCase(Locale.getDefault()) + tab_cat.substring(1);
                                cat.setName(tab_cat);
                            }

                            categories.add(cat);

                        }
                    }
                }
            } catch (JSONException e) {
                // Parsing stops at the first malformed element, and the categories added before it
                // are still returned.
                e.printStackTrace();
            }

        }
        return categories;
    }

}
