package com.galdalin.user.activity;

class HomeMenu {
    public int menu_id;
    public int drawable_id;
    public int drawable_sel_id;
    public int string_id;


    /**
     * Resource ids for one menu entry: normal drawable, selected drawable and label string.
     */
    public HomeMenu(int m, int d, int ds, int s) {
        this.menu_id = m;
        this.drawable_id = d;
        this.drawable_sel_id = ds;
        this.string_id = s;
    }

}
