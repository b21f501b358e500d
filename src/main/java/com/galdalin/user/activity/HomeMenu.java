/*
 * Plain value holder pairing a menu id with two drawable resource ids and a string resource id,
 * all set once in the constructor.
 */
package com.galdalin.user.activity;

class HomeMenu {
    public int menu_id;
    public int drawable_id;
    public int drawable_sel_id;
    public int string_id;


    public HomeMenu(int menuId, int drawableId, int drawableSelId, int stringId) {
        this.menu_id = menuId;
        this.drawable_id = drawableId;
        this.drawable_sel_id = drawableSelId;
        this.string_id = stringId;
    }

}
