/*
 * Builds an embedded navigation drawer from menu items held by MainActivity and places it inside
 * this fragment's layout. onCreateView gets the session Pref and the host activity, builds the
 * account header, then the drawer that takes that header, shows the activity's menu frame, and
 * adds the drawer's slider view to rootView. Clicking a regular item opens a WebviewFragment for
 * that item's identifier in the activity's main container. It then syncs the activity's bottom
 * navigation and its other drawer and swaps the visible frames. Two fixed items call changeGroup
 * and logOut instead. Drawer state goes into the saved-instance bundle and is restored from it on
 * the next build.
 */
package id.ac.telvario.simaster.app.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.views.activities.MainActivity;

/**
 * Everything here assumes the host is a MainActivity, since onCreateView casts getActivity() to it
 * without a check.
 */
public class MenuFragment extends Fragment {
    /**
     * The embedded drawer built by buildDrawer. onSaveInstanceState also uses it, so it must be
     * built before state is saved.
     */
    Drawer resultEmbeded;
    /**
     * Built before the drawer, because buildDrawer passes it to withAccountHeader.
     */
    private AccountHeader headerResult = null;
    MainActivity mainActivity;
    Pref pref;

    /**
     * The header must exist before buildDrawer runs, and the drawer must exist before its slider
     * is added to rootView. Swapping these calls would hand null to the builder or dereference a
     * null drawer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new Pref(getActivity());
        // mainActivity supplies the profile, the menu item lists, the frames and the other drawer
        // used by the methods below.
        mainActivity = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        buildHeader(savedInstanceState);
        buildDrawer(savedInstanceState);
        mainActivity.frameMenu.setVisibility(View.VISIBLE);
        ((ViewGroup)view.findViewById(R.id.rootView)).addView(resultEmbeded.getSlider());
        return view;
    }

    /**
     * Shows the activity's single profile in a non-compact header. The saved bundle lets the
     * header restore its own state after recreation.
     */
    private void buildHeader(Bundle savedInstanceState){
        headerResult = new AccountHeaderBuilder()
                .withActivity(getActivity())
                .withCompactStyle(false)
                .addProfiles(mainActivity.profile)
                .withSavedInstance(savedInstanceState)
                .build();
    }

    /**
     * Adds items in a fixed order: the activity's primary items, its expandable items, then the
     * change-group item and the logout item. buildView gives a drawer view for embedding rather
     * than one attached to the activity window.
     */
    private void buildDrawer(Bundle savedInstanceState){
        resultEmbeded = new DrawerBuilder()
                .withActivity(mainActivity)
                .withAccountHeader(headerResult)
                .withDisplayBelowStatusBar(false)
                .withActionBarDrawerToggleAnimated(true)
                .addDrawerItems(
                        mainActivity.menuPDI.toArray(new PrimaryDrawerItem[0])
                )
                .addDrawerItems(
                        mainActivity.menuEDI.toArray(new ExpandableDrawerItem[0])
                )
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.act_cgroup).withIcon(FontAwesome.Icon.faw_random).withIdentifier(999999998)
                                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                    // Fixed item with identifier 999999998. Its own listener calls
                                    // changeGroup, and the drawer-wide listener skips this
                                    // identifier.
                                    @Override
                                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                        mainActivity.changeGroup();
                                        return true;
                                    }
                                })
                )
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.act_logout).withIcon(FontAwesome.Icon.faw_power_off).withIdentifier(999999999)
                                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                                    // Fixed item with identifier 999999999. It calls logOut, and
                                    // the drawer-wide check also leaves it out.
                                    @Override
                                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                        mainActivity.logOut();
                                        return true;
                                    }
                                })
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    // Shared click handler for all items. It refreshes the options menu on every
                    // non-null click, but only item identifiers from 1 to 999999997 open a page.
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if(drawerItem != null){
                            mainActivity.invalidateOptionsMenu();
                            // Excludes identifier 0 and both fixed items. For example, identifier
                            // 42 passes and gives a page address ending in menu=42, while
                            // 999999999 falls through and only returns true.
                            if(drawerItem.getIdentifier()<999999998 && drawerItem.getIdentifier()!=0){
                                // The page address carries the session bearer token, the group
                                // menu from Pref and the clicked item's identifier as query
                                // parameters.
                                Fragment fragment = WebviewFragment.newInstance("https://simaster.telvario.ac.id/services/simaster/ongoing?sesId=" + pref.getBearer() + "&groupMenu=" + pref.getGroupMenu() + "&menu=" + drawerItem.getIdentifier());
                                mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
                                // Keeps the rest of MainActivity consistent with the new page. The
                                // bottom navigation marks the main menu entry, and the activity's
                                // other drawer selects the same identifier and closes. isShow is
                                // reset to 0, and the menu frame is hidden behind the main frame.
                                mainActivity.bottomNavigationView.getMenu().findItem(R.id.menu_main_menu).setChecked(true);
                                mainActivity.result.setSelection(drawerItem.getIdentifier());
                                mainActivity.result.closeDrawer();
                                mainActivity.isShow=0;
                                mainActivity.frameMenu.setVisibility(View.INVISIBLE);
                                mainActivity.frameMain.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .buildView();
        // Gives the activity's menu frame its fixed yellow background each time the drawer is
        // built.
        mainActivity.frameMenu.setBackgroundColor(getResources().getColor(R.color.colorUgmYellow));
        // Clears any selection, so no item is highlighted when the menu first appears.
        resultEmbeded.deselect();
    }

    /**
     * The drawer writes its state into outState and returns that bundle, which is then handed to
     * the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(resultEmbeded.saveInstanceState(outState));
    }
}
