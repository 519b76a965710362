/*
 * Hosts a two-page ViewPager with matching tabs, the regular list first and the duty list second.
 * It implements OnReturn so the host can swap it back for the attendance menu.
 */
package id.ac.telvario.simaster.app.modules.presensigps.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import id.ac.telvario.simaster.R;
import id.ac.telvario.simaster.app.modules.presensi.views.fragments.PresensiFragment;
import id.ac.telvario.simaster.app.views.interfaces.OnReturn;

import java.util.Objects;

/**
 * Two tabs of GPS attendance: regular (lokal) and duty (dinas).
 */
public class PresensiGpsTabFragment extends Fragment implements OnReturn {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's options menu is prepared again when this fragment comes and goes, so its
        // date filter shows only here.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_presensi_gps_tab, container, false);
        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        // With this behaviour only the visible page is resumed and the other stays started, so
        // per-page work tied to resume runs only for the shown tab.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // The pager asks for a page only when it holds none for that position, and each
                // call builds a new list fragment.
                return position == 0 ? new PresensiGpsLokalListFragment() : new PresensiGpsDinasListFragment();
            }

            @Override
            public int getCount() {
                // Must agree with the position tests in getItem and getPageTitle, which send every
                // non-zero position to the duty page.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_lokal : R.string.tab_dinas);
            }
        });
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        return rootView;
    }

    @Override
    public void onReturn() {
        // Replaces the container's content without adding to the back stack; requireNonNull throws
        // if the fragment is no longer attached.
        Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new PresensiFragment()).commit();
    }
}
