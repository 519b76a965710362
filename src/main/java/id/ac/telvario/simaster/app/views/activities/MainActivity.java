package id.ac.telvario.simaster.app.views.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.models.sessions.Pref;
import id.ac.telvario.simaster.app.modules.presensi.views.fragments.PresensiFragment;
import id.ac.telvario.simaster.app.modules.presensigps.views.fragments.PresensiGpsTabFragment;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsDinasListInterface;
import id.ac.telvario.simaster.app.modules.presensigps.views.interfaces.PresensiGpsLokalListInterface;
import id.ac.telvario.simaster.app.views.fragments.MenuFragment;
import id.ac.telvario.simaster.app.views.fragments.WebviewFragment;
import id.ac.telvario.simaster.app.views.interfaces.OnReturn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: a content frame (frame_container) and the menu frame (frame_menu, holding
 * MenuFragment) over a bottom navigation of the main menu and attendance.
 */
public class MainActivity extends AppCompatActivity {
    public BottomNavigationView bottomNavigationView;
    public Drawer result;
    public FrameLayout frameMain;
    public FrameLayout frameMenu;
    public IProfile profile;
    public List<PrimaryDrawerItem> menuPDI = new ArrayList<>();
    public List<ExpandableDrawerItem> menuEDI = new ArrayList<>();
    // 1 while the menu frame shows
    public int isShow = 1;
    private Pref pref;
    private PresensiGpsLokalListInterface listenerPresensi;
    private PresensiGpsDinasListInterface listenerPd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = new Pref(this);
        frameMain = findViewById(R.id.frame_container);
        frameMenu = findViewById(R.id.frame_menu);
        bottomNavigationView = findViewById(R.id.bottom_navigation);

        ProfileDrawerItem profileItem = new ProfileDrawerItem().withName(pref.getName()).withEmail(pref.getGroup());
        if (!pref.getImg().isEmpty()) {
            profileItem.withIcon(pref.getImg());
        }
        profile = profileItem;

        buildMenu(menuPDI, menuEDI);
        List<PrimaryDrawerItem> drawerPDI = new ArrayList<>();
        List<ExpandableDrawerItem> drawerEDI = new ArrayList<>();
        buildMenu(drawerPDI, drawerEDI);
        result = new DrawerBuilder()
                .withActivity(this)
                .addDrawerItems(drawerPDI.toArray(new PrimaryDrawerItem[0]))
                .addDrawerItems(drawerEDI.toArray(new ExpandableDrawerItem[0]))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // A selection made in code (MenuFragment keeps this drawer in step with
                        // the page it opened) comes without a view and opens nothing.
                        if (view != null && drawerItem.getIdentifier() != 0) {
                            openPage(ongoingUrl(drawerItem.getIdentifier()));
                        }
                        return false;
                    }
                })
                .build();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.menu_presensi) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, new PresensiFragment()).commit();
                    showFrame(frameMain, frameMenu, 0);
                } else {
                    showFrame(frameMenu, frameMain, 1);
                }
                return true;
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_menu, new MenuFragment()).commit();
    }

    private void showFrame(View shown, View hidden, int menuShown) {
        shown.setVisibility(View.VISIBLE);
        hidden.setVisibility(View.INVISIBLE);
        isShow = menuShown;
        invalidateOptionsMenu();
    }

    /**
     * Fills the lists from the session menu: a JSON array of {"id", "name"} entries, where an entry
     * with "sub" entries becomes an expandable group with identifier 0.
     */
    private void buildMenu(List<PrimaryDrawerItem> primaryItems, List<ExpandableDrawerItem> expandableItems) {
        if (pref.getMenu().isEmpty()) {
            return;
        }
        try {
            JSONArray menus = new JSONArray(pref.getMenu());
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.getJSONObject(i);
                JSONArray sub = menu.optJSONArray("sub");
                if (sub == null) {
                    primaryItems.add(new PrimaryDrawerItem().withName(menu.getString("name")).withIdentifier(menu.getLong("id")));
                } else {
                    ExpandableDrawerItem group = new ExpandableDrawerItem().withName(menu.getString("name")).withIdentifier(0).withSelectable(false);
                    for (int j = 0; j < sub.length(); j++) {
                        JSONObject subMenu = sub.getJSONObject(j);
                        group.withSubItems(new SecondaryDrawerItem().withName(subMenu.getString("name")).withIdentifier(subMenu.getLong("id")).withLevel(2));
                    }
                    expandableItems.add(group);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String ongoingUrl(long menu) {
        return "https://simaster.telvario.ac.id/services/simaster/ongoing?sesId=" + pref.getBearer() + "&groupMenu=" + pref.getGroupMenu() + "&menu=" + menu;
    }

    private void openPage(String url) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, WebviewFragment.newInstance(url)).commit();
        bottomNavigationView.getMenu().findItem(R.id.menu_main_menu).setChecked(true);
        result.closeDrawer();
        showFrame(frameMain, frameMenu, 0);
    }

    public void changeGroup() {
        openPage("https://simaster.telvario.ac.id/ugmfw/change_group?sesId=" + pref.getBearer());
    }

    public void logOut() {
        pref.logOut();
        finishAffinity();
    }

    public void setListenerPresensi(PresensiGpsLokalListInterface listenerPresensi) {
        this.listenerPresensi = listenerPresensi;
    }

    public void setListenerPd(PresensiGpsDinasListInterface listenerPd) {
        this.listenerPd = listenerPd;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The date filter is offered only while the GPS attendance lists are shown, not the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_filter).setVisible(isShow == 0 && getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PresensiGpsTabFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            pickDate(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the start date, then for the end date, then hands the range to both lists.
     */
    private void pickDate(final String startDate) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                if (startDate == null) {
                    pickDate(date);
                    return;
                }
                if (listenerPresensi != null) {
                    listenerPresensi.onFilterChange(startDate, date);
                }
                if (listenerPd != null) {
                    listenerPd.onFilterChange(startDate, date);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (result.isDrawerOpen()) {
            result.closeDrawer();
        } else if (frameMain.getVisibility() == View.VISIBLE && fragment instanceof OnReturn) {
            ((OnReturn) fragment).onReturn();
        } else {
            super.onBackPressed();
        }
    }
}
